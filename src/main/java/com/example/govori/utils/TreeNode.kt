/*
 * Wraps any item together with its integer depth in a tree.
 */
package com.example.govori.utils

data class TreeNode<T>(val item: T, val depth: Int)

/*
 * Empty marker class with no fields, methods or behavior.
 */
package com.example.govori;

public final class GovoriApplication_ComponentTreeDeps {
}

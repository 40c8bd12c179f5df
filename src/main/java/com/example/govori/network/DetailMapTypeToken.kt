/*
 * Captures the generic type Map<String, Any> for Gson through TypeToken subclassing.
 */
package com.example.govori.network

import com.google.gson.reflect.TypeToken

private class DetailMapTypeToken : TypeToken<Map<String, Any>>()

// Stand-in for the host IDE, not the host itself.
package com.intellij.microservices.url.references

import com.intellij.microservices.url.UrlResolveRequest

/** What a URL string in the code asks for. */
class UrlPathContext(val schemes: List<String>, val methods: List<String>, val resolveRequests: List<UrlResolveRequest>)

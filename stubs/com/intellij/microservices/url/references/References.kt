// Stand-in for the host IDE.
package com.intellij.microservices.url.references

import com.intellij.microservices.url.UrlResolveRequest

class UrlPathContext(val schemes: List<String>, val methods: List<String>, val resolveRequests: List<UrlResolveRequest>)

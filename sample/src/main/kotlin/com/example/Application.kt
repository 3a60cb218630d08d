/*
 * Declares empty-bodied sample routes: under /api, GET and POST on users, an authenticated DELETE
 * and a chat WebSocket, plus a /profile route at the root from an extension.
 */
package com.example

import io.ktor.server.application.*
import io.ktor.server.auth.*
import io.ktor.server.response.*
import io.ktor.server.routing.*
import io.ktor.server.websocket.*

fun Application.module() {
    routing {
        route("/api") {
            get("/users") { }
            post("/users/{id}") { }
            authenticate {
                delete("/users/{id}") { }
            }
            webSocket("/chat") { }
        }
        userRoutes()
    }
}

fun Route.userRoutes() {
    get("/profile") { }
}

package com.bravotix

// Every backend URL starts from this one setting: the system property bravotix.backend.
object Backend {
    val url: String
        get() = System.getProperty("bravotix.backend", "https://api.example/backend/")
}

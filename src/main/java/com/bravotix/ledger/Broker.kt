package com.bravotix.ledger

/** A broker the day's numbers can be handed to (AppState.brokers, assignToBroker). */
data class Broker(val name: String)

/*
 * Holds one documented API field as display strings; "required" is free text, not a boolean.
 */
package com.tornerix.notifyme.ui.main

data class ApiDocField(
    val name: String,
    val type: String,
    val required: String,
    val description: String,
)

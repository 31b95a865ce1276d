/*
 * Groups a titled block of API documentation text with its table of field rows.
 */
package com.tornerix.notifyme.ui.main

data class ApiDocSection(
    val title: String,
    val body: String,
    val fields: List<ApiDocField>,
)

/*
 * Defines the two form modes the auth screen switches between.
 */
package com.solbevio.meallog.ui.auth

enum class AuthMode { LOGIN, REGISTER }

/*
 * Kinds of input field: email, password, new password and code.
 */
package xyz.brinotro.ouimot.app.settings

enum class FieldKind { Email, Password, NewPassword, Code }

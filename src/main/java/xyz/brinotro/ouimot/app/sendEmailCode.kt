/*
 * Asks the server client to send an email code to the given address.
 */
package xyz.brinotro.ouimot.app

suspend fun AppModel.Services.sendEmailCode(to: String) {
    server.sendEmailCode(to)
}

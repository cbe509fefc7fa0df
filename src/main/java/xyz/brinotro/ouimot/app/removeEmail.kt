/*
 * Removes the account email through the server client, on the caller's dispatcher.
 */
package xyz.brinotro.ouimot.app

suspend fun AppModel.Services.removeEmail() {
    server.removeEmail()
}

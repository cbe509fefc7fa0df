/*
 * Sets a new password through the server client, passing the given proof with it.
 */
package xyz.brinotro.ouimot.app

import xyz.brinotro.ouimot.sync.ServerClient

suspend fun AppModel.Services.setPassword(password: String, proof: ServerClient.Proof) {
    server.setPassword(password, proof)
}

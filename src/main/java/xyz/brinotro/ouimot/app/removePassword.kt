/*
 * Removes the password through the server client, passing along the given proof.
 */
package xyz.brinotro.ouimot.app

import xyz.brinotro.ouimot.sync.ServerClient

suspend fun AppModel.Services.removePassword(proof: ServerClient.Proof) {
    server.removePassword(proof)
}

package xyz.brinotro.ouimot.app

import xyz.brinotro.ouimot.sync.ServerClient

/** Adds the email to the account through the server client. */
internal class AddEmailStep(
    private val email: String, private val code: String,
    private val proof: ServerClient.Proof?
) : suspend (AppModel.Services) -> Unit {
    /**
     * Any failure from the server call propagates to whoever runs this step.
     */
    override suspend fun invoke(services: AppModel.Services) {
        services.server.addEmail(email, code, proof)
    }
}

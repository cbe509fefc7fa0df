/*
 * Signs in with email and code, sending the device value computed from services.
 */
package xyz.brinotro.ouimot.app

suspend fun AppModel.signInWithEmail(services: AppModel.Services, email: String, code: String) {
    services.server.signInWithEmail(email, code, device(services))
}

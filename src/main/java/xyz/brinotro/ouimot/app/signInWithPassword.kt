/*
 * Signs in with email and password, sending the device value computed from services.
 */
package xyz.brinotro.ouimot.app

suspend fun AppModel.signInWithPassword(services: AppModel.Services, email: String, password: String) {
    services.server.signInWithPassword(email, password, device(services))
}

package xyz.brinotro.ouimot.app

import xyz.brinotro.ouimot.sync.ServerClient

/** Reads the account info from the server. */
internal suspend fun loadAccountInfo(services: AppModel.Services): ServerClient.AccountInfo = io { services.server.accountInfo() }

package xyz.brinotro.ouimot.media

/** An error talking to Oui'mot's media server. */
class MediaError(val description: String) : Exception(description)

/*
 * Assembles the result page for one mock run, or null when the run is unknown or loading its items
 * or result fails. Mock metadata, attempts and item prompts are optional: their failures fall back
 * to null, an empty map or empty strings. Prompts already on the previous page are reused instead
 * of reloading every item.
 */
package xyz.brinotro.ouimot.app.prep

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.examItem
import xyz.brinotro.ouimot.content.examItemInfos
import xyz.brinotro.ouimot.content.examMocks

@Suppress("TooGenericExceptionCaught", "SwallowedException")
internal suspend fun mockResultPage(
    services: AppModel.Services,
    runId: String,
    before: ResultPage?,
): ResultPage? =
    try {
        val exam = services.exam
        // An unknown run id makes let skip, giving null.
        exam.mockRun(runId)?.let { run ->
            val items = services.content.examItemInfos(run.mockId)
            val result = exam.result(run)
            val mock =
                try {
                    services.content.examMocks().find { it.id == run.mockId }
                } catch (t: Throwable) {
                    null // métadonnée du mock introuvable : bilan rendu sans elle
                }
            val attempts =
                try {
                    exam.attempts(run)
                } catch (t: Throwable) {
                    emptyMap() // tentatives indisponibles : bilan rendu sans elles
                }
            // Example: with before null and items a and b, where b's load throws, prompts maps a
            // to its French text and b to an empty string.
            val prompts =
                before?.prompts
                    ?: items.associate { info ->
                        info.id to
                            try {
                                services.content.examItem(info.id)?.prompt?.fr.orEmpty()
                            } catch (t: Throwable) {
                                "" // un item absent n'efface pas le bilan
                            }
                    }
            ResultPage(result, mock, items, attempts, prompts)
        }
    } catch (t: Throwable) {
        // tout échec du chargement : pas de bilan à dresser
        null
    }

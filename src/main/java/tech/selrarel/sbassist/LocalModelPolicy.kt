/*
 * Picks a speech-to-text route: LOCAL falls back to the server when the model isn't READY or heat
 * is severe, and GOOGLE is returned unconditionally.
 */
package tech.selrarel.sbassist

internal fun chooseSttRoute(
    preferred: SttEngine,
    modelState: LocalModelState,
    thermalSevere: Boolean,
    serverAvailable: Boolean,
): SttRoute = when (preferred) {
    SttEngine.LOCAL -> if (modelState == LocalModelState.READY && !thermalSevere) SttRoute.LOCAL
    else if (serverAvailable) SttRoute.SERVER else SttRoute.UNAVAILABLE
    SttEngine.SERVER -> if (serverAvailable) SttRoute.SERVER else SttRoute.UNAVAILABLE
    SttEngine.GOOGLE -> SttRoute.GOOGLE
}

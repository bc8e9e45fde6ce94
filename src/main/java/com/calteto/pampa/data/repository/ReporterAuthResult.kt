/*
 * Models reporter-channel sign-in outcomes as a closed set: a success carrying the session, or one
 * of three failures carrying a message.
 */
package com.calteto.pampa.data.repository

import com.calteto.pampa.domain.models.ReporterSession

/**
 * Resultado de autenticación del canal reportero.
 */
sealed class ReporterAuthResult {
    data class Success(val session: ReporterSession) : ReporterAuthResult()
    data class InvalidCredentials(val message: String) : ReporterAuthResult()
    data class ForbiddenRole(val message: String) : ReporterAuthResult()
    data class NetworkError(val message: String) : ReporterAuthResult()
}

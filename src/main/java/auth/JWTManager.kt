/*
 * Signs and reads HMAC-SHA256 JWTs with one secret, so tokens from createJWT decode with the same
 * verifier in getUserId and validateJWT. Both readers turn any decode failure into null or false
 * instead of throwing.
 */
package auth

import io.fusionauth.jwt.JWTExpiredException
import io.fusionauth.jwt.JWTUnavailableForProcessingException
import io.fusionauth.jwt.Signer
import io.fusionauth.jwt.Verifier
import io.fusionauth.jwt.domain.JWT
import io.fusionauth.jwt.hmac.HMACSigner
import io.fusionauth.jwt.hmac.HMACVerifier
import java.time.ZoneOffset
import java.time.ZonedDateTime

/**
 * The secret comes from the environment, then from system properties; with neither set,
 * construction throws.
 */
class JWTManager(
    private val jwtSecret: String = System.getenv("JWT_SECRET")
        ?: System.getProperty("JWT_SECRET")
        ?: throw IllegalStateException("JWT_SECRET not set"),
    private val issuer: String = "issuer.example",
) {
    private val signer: Signer = HMACSigner.newSHA256Signer(jwtSecret)
    private val verifier: Verifier = HMACVerifier.newVerifier(jwtSecret)

    /**
     * The subject is userId; called with 30 at 12:00 UTC, the expiration is 12:30 UTC.
     */
    fun createJWT(expiredAfterMinutes: Long, userId: String): String {
        val jwt = JWT()
            .setIssuer(issuer)
            .setIssuedAt(ZonedDateTime.now(ZoneOffset.UTC))
            .setSubject(userId)
            .setExpiration(ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(expiredAfterMinutes))
        return JWT.getEncoder().encode(jwt, signer)
    }

    fun getUserId(jwt: String): String? {
        return try {
            JWT.getDecoder().decode(jwt, verifier).subject
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Expired and unprocessable tokens are caught separately, but every failure ends as false.
     */
    fun validateJWT(jwt: String, userId: String): Boolean {
        return try {
            JWT.getDecoder().decode(jwt, verifier)
            true
        } catch (exception: JWTExpiredException) {
            false
        } catch (exception: JWTUnavailableForProcessingException) {
            false
        } catch (exception: Exception) {
            false
        }
    }
}

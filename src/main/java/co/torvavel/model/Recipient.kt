/*
 * Sealed target, either All for everyone or Participant for one id, so an exhaustive when needs
 * only these two cases.
 */
package co.torvavel.model

sealed class Recipient {
    object All : Recipient()
    data class Participant(val id: ParticipantId) : Recipient()
}

package co.torvavel.model

import kotlinx.serialization.Serializable

/**
 * Remote participants updates that can be used to change the permissions and inputs of non-local
 * participants. All fields are optional.
 */
@Serializable
public data class RemoteParticipantUpdate(
    val permissions: ParticipantPermissionsUpdate? = null,
    val inputsEnabled: RemoteInputsEnabledUpdate? = null,
) {
    /**
     * Class used with builder-pattern to help creating updates for remote participants.
     */
    public class Builder {
        private var permissions: ParticipantPermissionsUpdate? = null
        private var inputsEnabled: RemoteInputsEnabledUpdate? = null

        /**
         * Calling this again replaces the earlier value rather than merging the two updates.
         */
        public fun withPermissions(value: ParticipantPermissionsUpdate): Builder = apply {
            this.permissions = value
        }

        public fun withInputsEnabled(value: RemoteInputsEnabledUpdate): Builder = apply {
            this.inputsEnabled = value
        }

        /**
         * If no setter was called, both fields stay null and the built update carries no changes.
         */
        public fun build(): RemoteParticipantUpdate {
            return RemoteParticipantUpdate(permissions, inputsEnabled)
        }
    }
}

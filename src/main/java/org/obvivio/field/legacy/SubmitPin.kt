/*
 * Stores the PIN during setup, otherwise throws IllegalStateException "Incorrect PIN." when
 * verification fails.
 */
package org.obvivio.field.legacy

import org.obvivio.field.data.LocalVault

private suspend fun submitPin(setup: Boolean, vault: LocalVault, pin: String)
{
    if (setup)
        vault.setPin(pin)
    else
        check(vault.verify(pin)) { "Incorrect PIN." }
}

/*
 * Defines three composable wrappers that pass their arguments unchanged, in the same order, to
 * FieldLoginScreen, OriginalClassControls and FieldPinScreen.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.Composable
import org.obvivio.field.data.LocalVault
import org.obvivio.field.legacy.OriginalClassControls

@Composable fun RoleLoginScreen(message:String,busy:Boolean,submit:(String,String)->Unit) = FieldLoginScreen(message,busy,submit)

/**
 * All six parameters are forwarded positionally, so their order here must match
 * OriginalClassControls.
 */
@Composable fun OriginalSmControls(
    activity:Activity,
    batchId:Int,
    day:Int,
    pending:Boolean,
    back:()->Unit,
    onUpdated:()->Unit
) = OriginalClassControls(activity,batchId,day,pending,back,onUpdated)

/**
 * The vault and name go straight to FieldPinScreen, which decides when to call done.
 */
@Composable fun RolePinGate(vault:LocalVault,name:String,done:()->Unit) = FieldPinScreen(vault,name,done)

/*
 * Positive-button handler of the apply-update confirmation: it reboots to recovery using the
 * update name, context and preferences held by its owning ApplyUpdateListener.
 */
package unnamed;

import android.content.DialogInterface;

final class ApplyUpdateConfirmListener implements DialogInterface.OnClickListener {
    final ApplyUpdateListener owner;

    ApplyUpdateConfirmListener(ApplyUpdateListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LineageUtils.rebootToRecovery(owner.context, owner.update.name, owner.preferences);
    }

}

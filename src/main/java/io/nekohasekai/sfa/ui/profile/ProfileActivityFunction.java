/*
 * Fills a Kotlin one-argument lambda slot with one of three activity callbacks, each receiving a
 * String, and returns the callback's own result to the caller.
 */
package io.nekohasekai.sfa.ui.profile;

import io.nekohasekai.sfa.ui.shared.AbstractActivity;

import kotlin.jvm.functions.Function1;

/** One-argument callback for NewProfileActivity and EditProfileActivity. */
public final class ProfileActivityFunction implements Function1 {

    /**
     * @param type mapped branch in {@link #invoke}
     */
    public ProfileActivityFunction(AbstractActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    public final AbstractActivity activity;
    public final int type;

    @Override
    public Object invoke(Object value) {


        // Selectors 0 and 1 need a NewProfileActivity, and every other value needs an
        // EditProfileActivity. Since the field has the shared AbstractActivity type, a mismatch is
        // caught only by the cast here.
        switch (type) {
            case 0:
                return NewProfileActivity.onSourceSelected(
                        (NewProfileActivity) activity,

                        (String) value
                );
            case 1:
                return NewProfileActivity.onTypeSelected(
                        (NewProfileActivity) activity,

                        (String) value
                );
            default:
                return EditProfileActivity.onFieldChanged(
                        (EditProfileActivity) activity,

                        (String) value
                );
        }
    }
}

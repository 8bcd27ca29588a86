/*
 * Stores a DiagnosticActivity and four buttons, and when run hands the buttons back to the
 * activity's onCreateButtons in the order they were given to the constructor.
 */
package com.raldedex.gcszs.ui;

import android.widget.Button;

/**
 * 在 DiagnosticActivity.onCreate 中投递的任务：运行时把四个按钮交回 Activity 处理。
 */
public final class DiagnosticButtonsRunnable implements Runnable {
    // region fields

    public final DiagnosticActivity activity;

    public final Button firstButton;

    public final Button secondButton;

    public final Button thirdButton;

    public final Button fourthButton;

    // endregion


    // region ctor

    public DiagnosticButtonsRunnable(DiagnosticActivity activity,
                                     Button firstButton,
                                     Button secondButton,
                                     Button thirdButton,
                                     Button fourthButton) {
        this.activity = activity;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.fourthButton = fourthButton;
    }

    // endregion


    // region body

    @Override
    public final void run() {
        // The buttons are passed in the same first-to-fourth order, so swapping constructor
        // arguments changes which button the activity treats as which.
        activity.onCreateButtons(firstButton, secondButton, thirdButton, fourthButton);
    }

    // endregion

}

package com.oppo.activation;

/** Opened by the success notification: the activation screen, which shows a registered phone's state. */
public class SucessInfoActivity extends ActivationActivity {
}

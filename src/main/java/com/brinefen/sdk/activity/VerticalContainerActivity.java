package com.brinefen.sdk.activity;

/**
 * The same screen host held in portrait (its manifest entry): the customer-service form and chat.
 */
public class VerticalContainerActivity extends ContainerActivity {
}

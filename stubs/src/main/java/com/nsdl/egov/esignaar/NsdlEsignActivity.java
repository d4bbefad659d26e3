/*
 * Its launching intent and extras are never read.
 */
package com.nsdl.egov.esignaar;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the NSDL eSign provider's activity, outside code that no registry serves. The real
 * one signs through the provider's server and a biometric device; this one signs nothing and
 * answers RESULT_CANCELED at once.
 */
public class NsdlEsignActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setResult(RESULT_CANCELED);
    finish();
  }
}

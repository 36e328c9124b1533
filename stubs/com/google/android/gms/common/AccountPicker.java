/*
 * Stand-in for Google Play services' account picker (play-services-auth-base, which the Maven
 * registry does not serve). A sign-in service is not rebuilt: the picker shows no screen and hands
 * back the chosen account, else the first account of the asked types on the device, else a local
 * account, as the "authAccount" extra of a RESULT_OK result.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker extends Activity {

    private static final String ACTION_CHOOSE = "com.google.android.gms.common.AccountPicker.CHOOSE";
    private static final String LOCAL_ACCOUNT = "user@localhost";

    /**
     * The intent that opens this picker; start it for a result.
     */
    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
                                                String[] allowableAccountTypes, boolean alwaysPromptForAccount,
                                                String descriptionOverrideText, String addAccountAuthTokenType,
                                                String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        Intent intent = new Intent(ACTION_CHOOSE);
        intent.putExtra("selectedAccount", selectedAccount);
        intent.putParcelableArrayListExtra("allowableAccounts", allowableAccounts);
        intent.putExtra("allowableAccountTypes", allowableAccountTypes);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Account account = getIntent().getParcelableExtra("selectedAccount");
        ArrayList<Account> allowed = getIntent().getParcelableArrayListExtra("allowableAccounts");
        String[] types = getIntent().getStringArrayExtra("allowableAccountTypes");

        if (account == null && allowed != null && !allowed.isEmpty()) {
            account = allowed.get(0);
        }
        for (int i = 0; account == null && types != null && i < types.length; i++) {
            Account[] found = AccountManager.get(this).getAccountsByType(types[i]);
            if (found.length > 0) {
                account = found[0];
            }
        }

        Intent result = new Intent();
        result.putExtra(AccountManager.KEY_ACCOUNT_NAME, account != null ? account.name : LOCAL_ACCOUNT);
        result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account != null ? account.type
                : (types != null && types.length > 0 ? types[0] : null));
        setResult(RESULT_OK, result);
        finish();
    }
}

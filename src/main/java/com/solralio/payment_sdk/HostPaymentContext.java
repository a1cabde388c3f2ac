package com.solralio.payment_sdk;

/** data class that describes the context of payment */
public final class HostPaymentContext {

    /** If true, the card has been presented to the terminal */
    final Boolean mCardPresent;

    /** How the card was presented to the merchant */
    final MerchantPresent mMerchantPresent;

    /** Which method was used to authenticate the CMV as part of this transaction */
    final CmvAuthenticationMethod mAuthenticationMethod;

    /** How the card data was presented to the P2PE device */
    final PresentationMethod mEntryMode;

    /** The account type as requested by the CMV */
    final AccountType mAccountType;

    /** If the transaction is a fallback transaction, the reason code for the fallback */
    final FallbackCode mFallbackCode;

    /** If true, the PIN entered is the Bypass PIN */
    final Boolean mPinBypassed;

    /** Any metadata to link records to given context */
    final String mMetadata;

    /**
     * Immutable holder. Every argument is stored as given, and any of them may be null; the boxed
     * Boolean fields therefore have three states, so unboxing them without a null check can throw.
     */
    public HostPaymentContext(
            Boolean cardPresent,
            MerchantPresent merchantPresent,
            CmvAuthenticationMethod authenticationMethod,
            PresentationMethod entryMode,
            AccountType accountType,
            FallbackCode fallbackCode,
            Boolean pinBypassed,
            String metadata) {
        this.mCardPresent = cardPresent;
        this.mMerchantPresent = merchantPresent;
        this.mAuthenticationMethod = authenticationMethod;
        this.mEntryMode = entryMode;
        this.mAccountType = accountType;
        this.mFallbackCode = fallbackCode;
        this.mPinBypassed = pinBypassed;
        this.mMetadata = metadata;
    }

    /** If true, the card has been presented to the terminal */
    public Boolean getCardPresent() {
        return mCardPresent;
    }

    /** How the card was presented to the merchant */
    public MerchantPresent getMerchantPresent() {
        return mMerchantPresent;
    }

    /** Which method was used to authenticate the CMV as part of this transaction */
    public CmvAuthenticationMethod getAuthenticationMethod() {
        return mAuthenticationMethod;
    }

    /** How the card data was presented to the P2PE device */
    public PresentationMethod getEntryMode() {
        return mEntryMode;
    }

    /** The account type as requested by the CMV */
    public AccountType getAccountType() {
        return mAccountType;
    }

    /** If the transaction is a fallback transaction, the reason code for the fallback */
    public FallbackCode getFallbackCode() {
        return mFallbackCode;
    }

    /** If true, the PIN entered is the Bypass PIN */
    public Boolean getPinBypassed() {
        return mPinBypassed;
    }

    /** Any metadata to link records to given context */
    public String getMetadata() {
        return mMetadata;
    }

    @Override
    public String toString() {
        // Metadata is printed verbatim, so anything placed there will appear wherever this string
        // is logged.
        return "HostPaymentContext{" +
                "mCardPresent=" + mCardPresent +
                ",mMerchantPresent=" + mMerchantPresent +
                ",mAuthenticationMethod=" + mAuthenticationMethod +
                ",mEntryMode=" + mEntryMode +
                ",mAccountType=" + mAccountType +
                ",mFallbackCode=" + mFallbackCode +
                ",mPinBypassed=" + mPinBypassed +
                ",mMetadata=" + mMetadata +
                "}";
    }
}

package com.solralio.payment_sdk;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

/**
 * Simple decimal wrapper to not to force client to include java.math
 */
public class Decimal extends DecimalBase {
    /**
     * The value is stored as scale plus a long unscaled value, e.g. 123.456 becomes scale 3 and
     * value 123456.
     */
    static final String LOG_MESSAGE = "Decimal unscaled value is limited to long type";

    /**
     * Constructs a Decimal object from a BigDecimal by truncating unscaled value
     * @param decimal source BigDecimal value to construct from
     * @return Decimal
     */
    static public Decimal valueOf(BigDecimal decimal) {
        BigInteger unscaledBigValue = decimal.unscaledValue();

        if (1 == unscaledBigValue.compareTo(BigInteger.valueOf(Long.MAX_VALUE))
                || -1 == unscaledBigValue.compareTo(BigInteger.valueOf(Long.MIN_VALUE))) {
            throw new IllegalArgumentException(LOG_MESSAGE);
        }

        return new Decimal(decimal.scale(), unscaledBigValue.longValue());
    }

    /**
     * Converts the object to BigDecimal
     * @return constructed BigDecimal
     */
    public BigDecimal toBigDecimal() {
        return new BigDecimal(BigInteger.valueOf(getValue()), getScale());
    }

    /**
     * Constructor, setting the scale and value to 0
     */
    public Decimal(){
        super(0,0);
    }

    /**
     * Constructor
     * @param scale contains number of decimal digits after decimal point, e.g. "3" for "123.456" value
     * @param value contains value as a whole number, e.g. "123456"
     */
    public Decimal(int scale, long value) {
        super(scale,value);
    }

    /**
     * Constructs a Decimal object from a double
     * @param value double value to construct from
     */
    public Decimal(double value) {
        // BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 becomes scale 1 and
        // value 1, not the exact binary expansion.
        this(BigDecimal.valueOf(value));
    }
    private Decimal(BigDecimal decimal) {
        // This constructor applies no range check, so an overflowing unscaled value is truncated
        // without an error.
        super(decimal.scale(), decimal.unscaledValue().longValue());
    }

    /**
     * Compares two Decimal classes. Considers null value and different scaled values.
     * @param object Decimal oblect to compare to
     * @return true if objects are equal
     */
    @Override
    public boolean equals(Object object) {
        if (object == null)
            return false;

        if (object == this)
            return true;

        if (!(object instanceof Decimal))
            return false;

        Decimal decimal = (Decimal)object;

        // Equality is by representation, so 1.0 (scale 1, value 10) does not equal 1 (scale 0,
        // value 1). hashCode uses the same two fields, which keeps the two methods consistent.
        return (mScale == decimal.mScale && mValue == decimal.mValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mScale, mValue);
    }
}

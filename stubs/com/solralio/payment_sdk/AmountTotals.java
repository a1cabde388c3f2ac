/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the amounts of a payment.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class AmountTotals {
    private Decimal total, subtotal, tax, cashback, gratuity, fees, donation;

    public Decimal getTotal() { return total; }
    public Decimal getSubtotal() { return subtotal; }
    public Decimal getTax() { return tax; }
    public Decimal getCashback() { return cashback; }
    public Decimal getGratuity() { return gratuity; }
    public Decimal getFees() { return fees; }
    public Decimal getDonation() { return donation; }

    public void setTotal(Decimal total) { this.total = total; }
    public void setSubtotal(Decimal subtotal) { this.subtotal = subtotal; }
    public void setTax(Decimal tax) { this.tax = tax; }
    public void setCashback(Decimal cashback) { this.cashback = cashback; }
    public void setGratuity(Decimal gratuity) { this.gratuity = gratuity; }
}

/*
 * Runs the transaction manager against the simulated payment SDK under Robolectric: binding,
 * login, a session, a card payment, a device information request and the end of the session. Each
 * listener event goes into a queue and next takes them in order, so the test also fixes the order
 * in which events arrive.
 */
package com.solralio.commerce.payment;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solralio.commerce.CommerceListener;
import com.solralio.commerce.entities.Payment;
import com.solralio.payment_sdk.Decimal;
import com.solralio.payment_sdk.SimulatedTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TransactionManagerTest {
    /**
     * The listener fills this queue and next reads it; being a blocking queue, it lets next wait
     * for an event that comes later.
     */
    private final BlockingQueue<TransactionEvent> events = new LinkedBlockingQueue<>();

    private TransactionEvent next(String type) throws InterruptedException {
        // Waits up to 10 s. A missing event, or one of another type, fails the test with the
        // expected type in the message.
        TransactionEvent event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no " + type, event);
        assertEquals(type, event.getType());
        return event;
    }

    @Test
    public void loginSessionAndPaymentReachTheListener() throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) { connected.countDown(); }
            @Override public void onServiceDisconnected(ComponentName name) { }
        };
        // On the main thread the first call starts the SDK and answers once it is up.
        assertNull(TransactionManager.getTransactionManager(RuntimeEnvironment.getApplication(), connection));
        // The connection callback runs once the SDK is up; only after that is the manager fetched
        // without a connection.
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        TransactionManager tm = TransactionManager.getTransactionManager(RuntimeEnvironment.getApplication());
        assertNotNull(tm);

        CommerceListener listener = new CommerceListener() {
            @Override public void handleTransactionEvent(TransactionEvent event) { events.add(event); }
        };
        assertEquals(0, tm.login(listener, "clerk", "secret", "shop").getStatus());
        next("LOGIN_COMPLETED");
        assertEquals(TransactionManager.STATE_LOGGED_IN, tm.getState().getType());
        // While logged in with no session open, a payment is refused with status -1. It also sends
        // no event, since the next event taken must be SESSION_STARTED.
        assertEquals("a payment needs a session", -1, tm.startPayment(new Payment(com.solralio.payment_sdk.Payment.create())).getStatus());

        assertTrue(tm.startSession(listener));
        String session = next("SESSION_STARTED").getSessionId();
        assertNotNull(session);
        com.solralio.payment_sdk.Payment request = com.solralio.payment_sdk.Payment.create();
        request.getRequestedAmounts().setTotal(Decimal.valueOf(new BigDecimal("12.34")));
        // The card is presented before the payment starts, so the simulated terminal has one to
        // read.
        SimulatedTerminal.get().presentCard("4111111111111111", "A CARDHOLDER", "CHIP");
        assertEquals(0, tm.startPayment(new Payment(request)).getStatus());
        TransactionEvent completed = next("TRANSACTION_PAYMENT_COMPLETED");
        assertEquals(0, completed.getStatus());
        assertEquals(session, completed.getSessionId());
        Payment paid = completed.getTransaction().getPayments().get(0);
        assertEquals("PAYMENT", paid.getTransactionType());
        // BigDecimal equality counts scale, so the amount must come back as 12.34 with two
        // decimals, not as 12.340.
        assertEquals(new BigDecimal("12.34"), paid.getPsdkComp().getPaymentAmount().toBigDecimal());

        assertEquals(0, tm.getDeviceInformation().getStatus());
        DeviceInformationReceivedEvent information = (DeviceInformationReceivedEvent) next(DeviceInformationReceivedEvent.TYPE);
        // The device information also carries the manager's state, which is still session open
        // here.
        assertEquals(TransactionManager.STATE_SESSION_OPEN, information.getState());
        assertEquals("127.0.0.1", information.getLogicalDeviceId());

        assertTrue(tm.endSession());
        next("SESSION_ENDED");
        assertEquals(TransactionManager.STATE_SESSION_CLOSED, tm.getState().getType());
        // After the session ends, customer content whose last argument is -1 is refused.
        assertThrows(IllegalArgumentException.class, () -> tm.presentCustomerContent("Thank you", TransactionManager.CONTENT_TYPE_TEXT, -1));
    }
}

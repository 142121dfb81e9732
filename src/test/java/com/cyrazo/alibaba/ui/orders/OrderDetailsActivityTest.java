/*
 * Places an order through OrdersActivityTest.placeOrder, opens OrderDetailsActivity with its id,
 * and checks the toolbar title, the order fields, the item rows and the invoice button's intent.
 * It also covers empty notes, a zero id that closes the screen, and an id the server does not
 * know, which keeps the screen open.
 */
package com.cyrazo.alibaba.ui.orders;

import static com.cyrazo.alibaba.ui.orders.OrdersActivityTest.placeOrder;
import static com.cyrazo.alibaba.ui.orders.OrdersActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;
import com.cyrazo.alibaba.ui.invoice.InvoiceActivity;
import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * One order's details against the stand-in, and an id that names no order.
 */
public class OrderDetailsActivityTest extends ShopTestCase {

    /**
     * Passes the id in EXTRA_ORDER_ID; launch returns the screen after its replies are applied.
     */
    private static OrderDetailsActivity open(long orderId) {
        return launch(OrderDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity.class)
                        .putExtra(OrderDetailsActivity.EXTRA_ORDER_ID, orderId));
    }

    /**
     * Reads through the content root so the helper shared with OrdersActivityTest works on the
     * whole screen.
     */
    private static String shown(OrderDetailsActivity activity, int id) {
        return text(activity.findViewById(android.R.id.content), id);
    }

    @Test
    public void showsOrderAndOpensItsInvoice() throws IOException {
        signIn();
        long id = placeOrder("اتصل قبل الوصول");
        OrderDetailsActivity activity = open(id);

        // The toolbar title embeds the order id that was passed in.
        assertEquals("تفاصيل الطلب #" + id,
                ((MaterialToolbar) activity.findViewById(R.id.top_toolbar)).getTitle().toString());

        assertEquals("الحالة: قيد الانتظار", shown(activity, R.id.tv_order_details_status));
        assertTrue(shown(activity, R.id.tv_order_details_date).startsWith("التاريخ: "));
        assertEquals("الهاتف: " + PHONE, shown(activity, R.id.tv_order_details_phone));
        assertEquals("العنوان: بغداد - الكرادة", shown(activity, R.id.tv_order_details_address));
        // The notes given to placeOrder come back word for word after the label.
        assertEquals("ملاحظات: اتصل قبل الوصول", shown(activity, R.id.tv_order_details_notes));
        assertEquals("الإجمالي الكلي: 48,500 ر.ي", shown(activity, R.id.tv_order_details_total));
        ViewGroup items = activity.findViewById(R.id.ll_order_details_items);
        assertEquals(2, items.getChildCount());
        View shirt = items.getChildAt(0);
        assertEquals("قميص قطني", text(shirt, R.id.tv_invoice_product_name));
        assertEquals("الكمية: 2", text(shirt, R.id.tv_invoice_product_quantity));
        // The shirt line shows the unit price, 18,000, and the line total, 2 × 18,000 = 36,000.
        assertEquals("سعر الوحدة: 18,000 ر.ي", text(shirt, R.id.tv_invoice_product_unit_price));
        assertEquals("الإجمالي: 36,000 ر.ي", text(shirt, R.id.tv_invoice_product_line_total));
        ViewGroup specs = shirt.findViewById(R.id.ll_invoice_product_specs_container);
        assertEquals("المقاس: M (الكمية: 2)", ((TextView) specs.getChildAt(0)).getText().toString());

        // The invoice button forwards the same order id to InvoiceActivity.
        click(activity, R.id.btn_order_details_invoice);
        Intent invoice = nextStarted();
        assertEquals(InvoiceActivity.class.getName(), invoice.getComponent().getClassName());
        assertEquals(id, invoice.getLongExtra(InvoiceActivity.EXTRA_ORDER_ID, 0));
    }

    /** Empty notes read as "none"; a missing id closes at once, an unknown one shows the server's message. */
    @Test
    public void noNotesAndInvalidIds() throws IOException {
        signIn();
        OrderDetailsActivity activity = open(placeOrder(""));
        assertEquals("ملاحظات: لا توجد", shown(activity, R.id.tv_order_details_notes));

        // Id 0 is refused before anything is shown: an invalid-id toast appears and the activity
        // finishes.
        activity = open(0);
        assertEquals("رقم الطلب غير صحيح", toast());
        assertTrue(activity.isFinishing());

        // Id 99 names no order, so the toast carries the server's not-found message; this screen
        // is not asserted to finish, and it shows its empty-items text instead.
        activity = open(99);
        assertEquals("الطلب غير موجود", toast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_order_details_items_empty).getVisibility());
    }
}

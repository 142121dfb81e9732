/*
 * Places an order through OrdersActivityTest.placeOrder, opens InvoiceActivity with that order's
 * id, and checks the store header, the order and customer lines, the totals and the item rows. A
 * zero id must close the screen with an error toast.
 */
package com.cyrazo.alibaba.ui.invoice;

import static com.cyrazo.alibaba.ui.orders.OrdersActivityTest.placeOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * The invoice against the stand-in: the store's header, the order and its items, and an invalid id.
 */
public class InvoiceActivityTest extends ShopTestCase {

    /**
     * The id goes in the EXTRA_ORDER_ID extra; launch returns the screen with its reply already
     * applied.
     */
    private static InvoiceActivity open(long orderId) {
        return launch(InvoiceActivity.class, new Intent(RuntimeEnvironment.getApplication(), InvoiceActivity.class)
                .putExtra(InvoiceActivity.EXTRA_ORDER_ID, orderId));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsStoreOrderAndItems() throws IOException {
        signIn();
        long id = placeOrder("");
        // Reading from the content root lets one helper serve both the screen's own views and the
        // views inside item rows.
        View invoice = open(id).findViewById(android.R.id.content);

        assertEquals("البريد الإلكتروني: info@shop.example", text(invoice, R.id.tv_invoice_factory_email));
        assertEquals("العنوان: بغداد - شارع الصناعة - مجمع التجارة", text(invoice, R.id.tv_invoice_factory_address));
        assertEquals("طلب رقم #" + id, text(invoice, R.id.tv_invoice_order_number));
        assertEquals("الحالة: قيد الانتظار", text(invoice, R.id.tv_invoice_order_status));
        assertTrue(text(invoice, R.id.tv_invoice_order_date).startsWith("التاريخ: "));
        assertEquals("العميل: أحمد علي", text(invoice, R.id.tv_invoice_customer_name));
        assertEquals("الهاتف: " + PHONE, text(invoice, R.id.tv_invoice_customer_phone));
        assertEquals("العنوان: بغداد - الكرادة", text(invoice, R.id.tv_invoice_customer_address));
        // Orders placed with empty notes show the no-notes wording.
        assertEquals("ملاحظات: لا توجد", text(invoice, R.id.tv_invoice_notes));
        // 48,500 is the shirt line of 36,000 plus 12,500 for the single product 8; subtotal and
        // total match because nothing else is charged on this order.
        assertEquals("المجموع الفرعي: 48,500 ر.ي", text(invoice, R.id.tv_invoice_subtotal));
        assertEquals("الإجمالي الكلي: 48,500 ر.ي", text(invoice, R.id.tv_invoice_total));

        ViewGroup items = invoice.findViewById(R.id.ll_invoice_items);
        assertEquals(2, items.getChildCount());
        View shirt = items.getChildAt(0);
        assertEquals("قميص قطني", text(shirt, R.id.tv_invoice_product_name));
        assertEquals("الكمية: 2", text(shirt, R.id.tv_invoice_product_quantity));
        // Two shirts at 18,000 each give the 36,000 line total.
        assertEquals("الإجمالي: 36,000 ر.ي", text(shirt, R.id.tv_invoice_product_line_total));
        ViewGroup specs = shirt.findViewById(R.id.ll_invoice_product_specs_container);
        assertEquals("المقاس: M (الكمية: 2)", ((TextView) specs.getChildAt(0)).getText().toString());
        // The second item was added without specifications, so its spec container is hidden.
        assertEquals(View.GONE, items.getChildAt(1).findViewById(R.id.ll_invoice_product_specs_container).getVisibility());
    }

    @Test
    public void invalidIdClosesWithMessage() {
        signIn();
        InvoiceActivity activity = open(0);
        assertEquals("رقم الطلب غير صحيح", toast());
        assertTrue(activity.isFinishing());
    }
}

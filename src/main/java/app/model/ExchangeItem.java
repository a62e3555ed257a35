/*
 * Holds one exchanged item's ids, names, codes, registration time, sold-out flag, icon URL and raw
 * image bytes. It is built from JSON, or copied from another item so the copy has its own image
 * array.
 */
package app.model;

import java.io.Serializable;

import app.log.SafeJsonObject;
import yudo.work.saitosan.Globals;

public class ExchangeItem implements Serializable {
    public String exchangeId;
    public String exchangeHistoryId;
    public String name;
    public String company;
    public String description;
    public String couponCode;
    public String inquiryCode;
    public int registerTime;
    public boolean soldOut;
    public String icon;
    public byte[] imageBytes;

    /**
     * Copy constructor; a null source leaves every field at its default of null, 0 or false.
     */
    public ExchangeItem(ExchangeItem item)
    {
        if(item != null) {
            exchangeId = Globals.copyString(item.exchangeId);
            exchangeHistoryId = Globals.copyString(item.exchangeHistoryId);
            name = Globals.copyString(item.name);
            company = Globals.copyString(item.company);
            description = Globals.copyString(item.description);
            couponCode = Globals.copyString(item.couponCode);
            inquiryCode = Globals.copyString(item.inquiryCode);
            registerTime = item.registerTime;
            soldOut = item.soldOut;
            icon = Globals.copyString(item.icon);
            if(item.imageBytes != null) {
                // A new array is allocated and filled byte by byte, so changing the copy's bytes
                // does not change the source's array.
                this.imageBytes = new byte[item.imageBytes.length];
                for(int i = 0; i < this.imageBytes.length; i++) {
                    this.imageBytes[i] = item.imageBytes[i];
                }
            }
            else this.imageBytes = null;
        }
    }

    /**
     * Reads each field by its JSON key. The image is not part of the JSON.
     */
    public ExchangeItem(SafeJsonObject object)
    {
        this.exchangeId = object.optString("exchange_id");
        this.exchangeHistoryId = object.optString("exchange_history_id");
        this.name = object.optString("name");
        this.company = object.optString("company");
        this.description = object.optString("description");
        this.couponCode = object.optString("coupon_code");
        this.inquiryCode = object.optString("inquiry_code");
        this.registerTime = object.optInt("register_time");
        this.soldOut = object.optBoolean("sold_out");
        this.icon = object.optString("icon");
        // The bytes start empty; ExchangeWithImage.loadImage fills them after a download.
        this.imageBytes = null;
    }
}

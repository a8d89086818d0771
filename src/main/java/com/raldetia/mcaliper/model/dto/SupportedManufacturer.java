/*
 * Models a manufacturer with its products and accessories, plus static helpers that search a list
 * of manufacturers by tool type or id. getToolTypes collects the distinct tool types across all
 * products, getManufacturersByType narrows the list to one type, and getProducts(ToolType) narrows
 * a single manufacturer's products. createOther builds a placeholder manufacturer whose
 * accessories use the shared default video lists. Instances are parcelled with their product and
 * accessory lists written as generic lists.
 */
package com.raldetia.mcaliper.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SupportedManufacturer implements Parcelable {
    private long id;
    private String name;
    private String otherName;
    private String description;
    /**
     * Set to true for the placeholder built by createOther.
     */
    private boolean isUnknown;
    private List products = new ArrayList();
    private List<SupportedAccessory> accessories = new ArrayList<>();

    /**
     * Shared static lists: every accessory built by createOther refers to these same list objects.
     */
    private static List DEFAULT_MANUAL_SUPPORT_VIDEO_URLS = new ArrayList();
    private static List DEFAULT_KEYBOARD_SUPPORT_VIDEO_URLS = new ArrayList();

    static {
        // Each default video has tool type 0 and accessory 0, which
        // SupportedAccessory.getYoutubeId treats as applying to every tool type when the accessory
        // id is also 0.
        DEFAULT_MANUAL_SUPPORT_VIDEO_URLS.add(new SupportVideo(0, 0, "NRcjLQNGMj8"));
        DEFAULT_KEYBOARD_SUPPORT_VIDEO_URLS.add(new SupportVideo(0, 0, "FxWrN2zUmgY"));
    }

    public SupportedManufacturer() {

    }

    public SupportedManufacturer(String name, boolean isUnknown) {
        this.name = name;
        this.isUnknown = isUnknown;
    }

    /**
     * The boolean travels as an int, 1 for true; the lists are read into the field-initialised
     * lists in the same order writeToParcel writes them.
     */
    protected SupportedManufacturer(Parcel in) {
        id = in.readLong();
        name = in.readString();
        otherName = in.readString();
        description = in.readString();
        isUnknown = in.readInt() == 1;
        in.readList(products, SupportedManufacturer.class.getClassLoader());
        in.readList(accessories, SupportedManufacturer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(otherName);
        dest.writeString(description);
        dest.writeInt(isUnknown ? 1 : 0);
        dest.writeList(products);
        dest.writeList(accessories);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SupportedManufacturer> CREATOR = new Creator<SupportedManufacturer>() {
        @Override
        public SupportedManufacturer createFromParcel(Parcel in) {
            return new SupportedManufacturer(in);
        }

        @Override
        public SupportedManufacturer[] newArray(int size) {
            return new SupportedManufacturer[size];
        }
    };

    /**
     * Deduplicates by tool type id, keeping the first ToolType seen for each id and skipping
     * products without one. The result follows HashMap iteration order, not the input order.
     */
    public static List getToolTypes(List supportedManufacturers) {
        HashMap<Long, ToolType> toolTypes = new HashMap<Long, ToolType>();

        for(Object o : supportedManufacturers) {
            SupportedManufacturer r = (SupportedManufacturer) o;

            for(Object sp : r.getProducts()) {
                SupportedProduct product = (SupportedProduct)sp;
                if(product.getToolType() != null && !toolTypes.containsKey(product.getToolType().getId())) {
                    toolTypes.put(product.getToolType().getId(), product.getToolType());
                }
            }
        }

        return new ArrayList(toolTypes.values());
    }

    /**
     * Keeps the input order and adds each manufacturer at most once, because the inner loop stops
     * at its first matching product. toolType must not be null, since its id is read for every
     * product that has a type.
     */
    public static List getManufacturersByType(List supportedProducts, ToolType toolType) {
        ArrayList supportedManufacturers = new ArrayList();

        for(Object p : supportedProducts) {
            SupportedManufacturer supportedManufacturer = (SupportedManufacturer) p;
            for(Object pp : supportedManufacturer.getProducts()) {
                SupportedProduct product = (SupportedProduct)pp;
                if(product.getToolType() != null && product.getToolType().getId() == toolType.getId()) {
                    supportedManufacturers.add(supportedManufacturer);
                    break;
                }
            }
        }
        return supportedManufacturers;
    }

    /**
     * Returns the first manufacturer whose id matches, or null when none does.
     */
    public static SupportedManufacturer getManufacturersById(List supportedProducts, long id) {
        for(Object p : supportedProducts) {
            SupportedManufacturer supportedManufacturer = (SupportedManufacturer) p;
            if(supportedManufacturer.getId() == id) {
                return supportedManufacturer;
            }
        }
        return null;
    }

    /**
     * The result keeps id 0 and has isUnknown true. Its three accessories all have id 0, and the
     * BLE entry reuses the manual video list. Arrays.asList gives a fixed-size list, so later
     * adding to or removing from getAccessories() on this object throws.
     */
    public static SupportedManufacturer createOther() {
        SupportedManufacturer otherManufacturer = new SupportedManufacturer("Other", true);
        otherManufacturer.setAccessories(Arrays.asList(
                new SupportedAccessory(0, "Bluetooth Keyboard", null, DEFAULT_KEYBOARD_SUPPORT_VIDEO_URLS, Connectivity.keyboard),
                new SupportedAccessory(0, "Manual", null, DEFAULT_MANUAL_SUPPORT_VIDEO_URLS, Connectivity.manual),
                new SupportedAccessory(0, "Bluetooth BLE", null, DEFAULT_MANUAL_SUPPORT_VIDEO_URLS, Connectivity.bluetooth))
        );
        return otherManufacturer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProducts(ArrayList products) {
        this.products = products;
    }

    public boolean isUnknown() {
        return isUnknown;
    }

    public List getProducts() {
        return products;
    }

    /**
     * Builds a new list holding only the products whose tool type id equals toolType's; products
     * without a tool type are left out.
     */
    public ArrayList getProducts(ToolType toolType) {
        ArrayList toolTypeProducts = new ArrayList();
        for(Object o : products) {
            SupportedProduct supportedProduct = (SupportedProduct) o;
            if(supportedProduct.getToolType() != null && supportedProduct.getToolType().getId() == toolType.getId()) {
                toolTypeProducts.add(supportedProduct);
            }
        }
        return toolTypeProducts;
    }

    public String toString() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<SupportedAccessory> getAccessories() {
        return accessories;
    }

    public void setAccessories(List accessories) {
        this.accessories = accessories;
    }

    public String getOtherName() {
        return otherName;
    }

    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }

    /**
     * Equality depends only on id, so two placeholders from createOther, both with id 0, compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SupportedManufacturer && ((SupportedManufacturer)o).id == id;
    }
}

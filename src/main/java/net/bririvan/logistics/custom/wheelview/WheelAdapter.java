package net.bririvan.logistics.custom.wheelview;

/**
 * Wheel adapter Used to show text values
 * 
 */
public interface WheelAdapter {

    /**
     * Gets items count
     * 
     * @return count of items
     */
    int getItemsCount();

    /**
     * Gets a wheel item by its position
     * 
     * @param index the item position in a range [0; getItemsCount())
     * @return the wheel item text or null
     */
    String getItem(int index);

    /**
     * Gets maximum item length. It is used to determine the wheel width If it is
     * less than or equals to zero then zero length is assumed.
     * 
     * @return the maximum item length or 0
     */
    int getMaximumLength();
}

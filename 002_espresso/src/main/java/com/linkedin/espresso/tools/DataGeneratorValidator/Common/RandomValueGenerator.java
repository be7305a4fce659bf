/*
 * Produces field values that can be reproduced. Each call builds a fresh java.util.Random seeded
 * from the field alias, the record's resource key parts and the update flag, so the same inputs
 * give the same value. Base seeds for each alias are cached for the lifetime of the generator.
 * Ranges come from the field's min and max.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

import java.util.Hashtable;
import java.util.Random;

public class RandomValueGenerator {
    private String tableName;
    /**
     * Strings use only these 62 letters and digits.
     */
    private String validChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private Hashtable<String, Long> tableColumnHash;
    private Globals globalSettings = null;
    private boolean _isUpdate = false;

    public RandomValueGenerator(String tableName){
        this.tableName = tableName;
        this.tableColumnHash = new Hashtable<String, Long>();
    }

    /**
     * Update mode changes seeds only when gs is non-null.
     */
    public RandomValueGenerator(String tableName, Globals gs, boolean isUpdate){
        this(tableName);
        this.globalSettings = gs;
        this._isUpdate = isUpdate;
    }

    /**
     * The length is drawn first, and then each character is a further draw from the same Random,
     * so the seed fixes the whole string.
     */
    public String getNextString(TableField field, String[] resourceKeys) {
        Random rand = computeSeed(field.alias, resourceKeys);
        int length = getNextInt(rand, field.min, field.max);
        StringBuilder strbld = new StringBuilder();
        for (int i = 0; i < length; i++){
            char ch = validChars.charAt(rand.nextInt(validChars.length()));
            strbld.append(ch);
        }
        return strbld.toString();
    }
	
    public int getNextInt(TableField field, String[] resourceKeys) {
        Random rand = computeSeed(field.alias, resourceKeys);
        return getNextInt(rand, field.min, field.max);
    }

    /**
     * Returns min plus a draw below max - min, so max is returned only when min equals max. For
     * min 1 and max 10, the result is 1 to 9.
     */
    private int getNextInt(Random rand, int min, int max){
        if(max == min){
        	rand.nextInt(); // Still draws a value, since rand.nextInt(max-min) can't be used when min == max.
        	return max;
        }
        else
        	return min + rand.nextInt(max-min);
    }

    /**
     * Reuses the int draw, so a long never exceeds the int range.
     */
    public long getNextLong(TableField field, String[] resourceKeys) {
        return getNextInt(field, resourceKeys);
    }

    public boolean getNextBoolean(TableField field, String[] resourceKeys){
        Random rand = computeSeed(field.alias, resourceKeys);
        return rand.nextBoolean();
    }

    public double getNextDouble(TableField field, String[] resourceKeys){
        Random rand = computeSeed(field.alias, resourceKeys);
        return rand.nextDouble();
    }

    public float getNextFloat(TableField field, String[] resourceKeys){
        Random rand = computeSeed(field.alias, resourceKeys);
        return rand.nextFloat();
    }

    /**
     * XORs the cached column seed with each key part's hashCode. XOR is order-independent, so the
     * key parts ["a","b"] and ["b","a"] give the same seed.
     */
    private Random computeSeed(String columnAlias, String[] resourceKeys){
        if (!this.tableColumnHash.containsKey(columnAlias)){
            long seed = columnAlias.hashCode();

            // Updates xor the column seed with a fixed constant so they
            // generate values different from the inserted ones.
            // The column seed is cached so its hash is computed only once.
            if (this.globalSettings != null && this._isUpdate)
            {
                seed ^= 0xffffffffdeadbeefL;
            }
            this.tableColumnHash.put(columnAlias, seed);
        }
        long columnHash = this.tableColumnHash.get(columnAlias);
        long seed = columnHash;

        for (String resourceKey : resourceKeys){
            seed ^= resourceKey.hashCode();
        }
        return new Random(seed);
    }
}

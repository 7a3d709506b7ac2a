/*
 * A mutable holder with a getter and setter for each field and no checks. Unset ints stay 0 and
 * unset strings stay null. CountryCustomBaseAdapter reports id as the item id and sets imageId on
 * the row image.
 */
package com.GalvoTia.rssandatomfeedreader.datastructure;

/**
 * One entry of the country spinner: its name, flag drawable and the package of its sources file.
 */
public class CountrySelectItem {
    private int id;
    private int imageId;
    private String name;
    private String country;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}

/*
 * Mutable holder for one feed entry's title, link, description and publication date, with public
 * fields and matching accessors.
 */
package com.evtator;

public class FeedItem {

    public String title;
    public String link;
    public String description;
    public String pubDate;
    // getter and setter methods




    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public String getPubDate() {
        return pubDate;
    }


    public void setLink(String link) {
        this.link = link;
    }


    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public String getLink() {
        return link;
    }


    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }



    /**
     * Returns only the title, so an item whose feed entry had no title prints as null.
     */
    @Override
    public String toString(){
        return title;
    }
}

/*
 * Tracks which main page and which product sub-page the screen shows, as two strings compared with
 * equals. It starts on the home page with an empty sub-page. The setTo methods replace the page,
 * the setSubPage methods replace the sub-page, and the is methods test them. The two values are
 * independent: switching the page leaves the sub-page as it was, and only clearSubPage resets it.
 */
package com.telsalor.vip_community.Utils;

public class Controller {
    private String PAGE_HOME = "home";
    private String PAGE_PRODUCT = "product";
    private String PAGE_CHAT = "chat";
    private String PAGE_USER = "user";
    private String SUB_PAGE_PRODUCT_LIST = "product_list";
    private String SUB_PAGE_PRODUCT_SUB_PRODUCT = "sub_product";
    private String SUB_PAGE_PRODUCT_DETAIL = "product_detail";
    private String SUB_PAGE_PRODUCT_TYPE = "product_type";

    /**
     * An empty string means no sub-page. It is the starting value and the value clearSubPage sets,
     * and isNoSubPage checks for it.
     */
    private String showPage = "";
    private String showSubPage = "";

    /**
     * showSubPage keeps its empty start value, so a new instance answers true to both isHome and
     * isNoSubPage.
     */
    public Controller(){
        showPage = PAGE_HOME;
    }


    public void setToHome(){
        showPage = PAGE_HOME;
    }

    public void setToProduct(){
        showPage = PAGE_PRODUCT;
    }

    public void setToChat(){
        showPage = PAGE_CHAT;
    }

    public void setToUser(){
        showPage = PAGE_USER;
    }

    public void setSubPageToProductList(){
        showSubPage = SUB_PAGE_PRODUCT_LIST;
    }

    public void setSubPageToProductDetail(){
        showSubPage = SUB_PAGE_PRODUCT_DETAIL;
    }

    public void setSubPageToSubProduct() {
        showSubPage = SUB_PAGE_PRODUCT_SUB_PRODUCT;
    }

    public void setSubPageToProductType() {
        showSubPage = SUB_PAGE_PRODUCT_TYPE;
    }

    public void clearSubPage() {
        showSubPage = "";
    }

    //Checker function.
    public boolean isHome(){
        // Exactly one of isHome, isProduct, isChat and isUser is true at any time, since showPage
        // is only ever assigned one of those four constants.
        if(showPage.equals(PAGE_HOME))
            return true;
        return false;
    }

    public boolean isProduct(){
        if(showPage.equals(PAGE_PRODUCT))
            return true;
        return false;
    }

    public boolean isChat(){
        if(showPage.equals(PAGE_CHAT))
            return true;
        return false;
    }

    public boolean isUser(){
        if(showPage.equals(PAGE_USER))
            return true;
        return false;
    }

    public boolean isSubProductList(){
        if(showSubPage.equals(SUB_PAGE_PRODUCT_LIST))
            return true;
        return false;
    }

    public boolean isSubProductDetail(){
        if(showSubPage.equals(SUB_PAGE_PRODUCT_DETAIL))
            return true;
        return false;
    }

    public boolean isSubProductSubProduct() {
        if(showSubPage.equals(SUB_PAGE_PRODUCT_SUB_PRODUCT))
            return true;
        return false;
    }

    public boolean isSubProductType() {
        if(showSubPage.equals(SUB_PAGE_PRODUCT_TYPE))
            return true;
        return false;
    }


    public boolean isNoSubPage() {
        if(showSubPage.equals(""))
            return true;
        return false;
    }

}

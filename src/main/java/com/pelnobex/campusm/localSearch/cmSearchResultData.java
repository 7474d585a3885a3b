/*
 * Holds one search hit in fields that are set one at a time. SearchFragment shows desc, with
 * subTitle on a second line, or detail when subTitle is null. It passes actions to ActionBroker
 * when the row is tapped.
 */
package com.pelnobex.campusm.localSearch;

public class cmSearchResultData {
    /**
     * Every string starts as null, and nothing here checks it, so readers must handle a missing
     * value.
     */
    private String desc, detail, subTitle, sectionTitle, actions, menuCode, parentId, iconURL;
    /**
     * Stays 0 until setDataType is called.
     */
    private int dataType;

    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getDetail() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }
    public String getSubTitle() { return subTitle; }
    public void setSubTitle(String subTitle) { this.subTitle = subTitle; }
    public String getSectionTitle() { return sectionTitle; }
    public void setSectionTitle(String sectionTitle) { this.sectionTitle = sectionTitle; }
    public String getActions() { return actions; }
    public void setActions(String actions) { this.actions = actions; }
    public int getDataType() { return dataType; }
    public void setDataType(int dataType) { this.dataType = dataType; }
    public String getMenuCode() { return menuCode; }
    public void setMenuCode(String menuCode) { this.menuCode = menuCode; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public void setIconURL(String iconURL) { this.iconURL = iconURL; }
}

/*
 * Mutable holder for one row of a list or tree. It carries ids, a title, a check state, a quantity
 * with its unit, child and checked-child counts, and expansion and checkable flags. It also has
 * free slots for two arbitrary objects, a JSON object, a view and a parent item. Every constructor
 * except the empty one goes through initData. Nothing here keeps the counts, the parent id and the
 * parent reference consistent with one another, so callers must update them together.
 */
package ru.dalnoto.myrecipes_microwave.abstracts;

import android.widget.ImageView;

import org.json.JSONObject;

public class MyListItem {

    // private
    private boolean _checked;
    /**
     * _childsCount and _checkedChildsCount are plain counters that callers maintain; changing a
     * child's check state does not update them.
     */
    private int     _childsCount,
                    _id,
                    _parent_id,
                    _type,
                    _unit_id,
                    _checkedChildsCount;
    private String  _title;
    private float   _qty;
    /**
     * Untyped slots: callers must cast back to whatever type they stored.
     */
    private Object  _data,
                    _data1;
    private boolean _isExpanded,
                    _isCheckable;
    /**
     * Holds a view reference, which stays in place until it is replaced, even after that row's
     * view is reused.
     */
    private ImageView _checkedImage;
    /**
     * A direct reference, kept separately from _parent_id.
     */
    private MyListItem _parent;
    private JSONObject _json;

    // public
    public MyListItem() {
        // empty constructor
    }

    /**
     * Leaves quantity, unit and child count at 0.
     */
    public MyListItem(int id, int parent_id, String title, boolean checked) {
        this.initData(id, parent_id, title, checked, 0.0f, 0, 0);
    }

    public MyListItem(int id, int parent_id, String title, boolean checked, float qty, int unit_id) {
        this.initData(id, parent_id, title, checked, qty, unit_id, 0);
    }

    /**
     * Parent id -1 marks an item without a parent; the item starts unchecked.
     */
    public MyListItem(int id, String title) {
        this.initData(id, -1, title, false, 0.0f, 0, 0);
    }

    /**
     * Sets the child count; the item starts unchecked, with no quantity or unit.
     */
    public MyListItem(int id, int parent_id, String title, int childs_count) {
        this.initData(id, parent_id, title, false, 0.0f, 0, childs_count);
    }

    /**
     * Only these seven values and the checkable flag are written. Type, the data slots, JSON,
     * view, parent reference, expansion and checked-child count keep whatever they held, which
     * matters when an item is reused by calling initData again. The empty constructor leaves
     * _isCheckable false, whereas every call here marks the item checkable.
     */
    public void initData(int id, int parent_id, String title, boolean checked, float qty, int unit_id, int childsCount) {
        this._id = id;
        this._parent_id = parent_id;
        this._title = title;
        this._checked = checked;
        this._qty = qty;
        this._unit_id = unit_id;
        this._childsCount = childsCount;
        this._isCheckable = true;
    }

    // geters / seters
    public int getId() {
        return this._id;
    }

    public void setId(int id) {
        this._id = id;
    }

    public int getParentId() {
        return this._parent_id;
    }

    public void setParentId(int id) {
        this._parent_id = id;
    }

    public String getTitle() {
        return this._title;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public boolean getChecked() {
        return this._checked;
    }

    /**
     * Only stores the flag; the parent's checked-child count and the checked image are not
     * touched.
     */
    public void setChecked(boolean checked) {
        this._checked = checked;
    }

    public float getQty() {
        return this._qty;
    }

    public void setQty(float qty) {
        this._qty = qty;
    }

    public int getUnitId() {
        return this._unit_id;
    }

    public void setUnitId(int unit_id) {
        this._unit_id = unit_id;
    }

    public int getChildsCount() {
        return this._childsCount;
    }

    public void setChildsCount(int childsCount) {
        this._childsCount = childsCount;
    }

    public JSONObject getJson() {
        return this._json;
    }

    public void setJson(JSONObject json) {
        this._json = json;
    }

    public Object getData() {
        return _data;
    }

    public void setData(Object data) {
        this._data = data;
    }

    public Object getData1() {
        return _data1;
    }

    public void setData1(Object data1) {
        this._data1 = data1;
    }

    public int getType() {
        return _type;
    }

    public void setType(int type) {
        this._type = type;
    }

    public boolean getIsExpanded() {
        return _isExpanded;
    }

    public void setIsExpanded(boolean isExpanded) {
        this._isExpanded = isExpanded;
    }

    public ImageView getCheckedImage() {
        return _checkedImage;
    }

    public void setCheckedImage(ImageView checkedImage) {
        this._checkedImage = checkedImage;
    }

    public MyListItem getParent() {
        return _parent;
    }

    /**
     * Does not change _parent_id, so set both when an item moves under a new parent.
     */
    public void setParent(MyListItem _parent) {
        this._parent = _parent;
    }

    public int getCheckedChildsCount() {
        return _checkedChildsCount;
    }

    public void setCheckedChildsCount(int _checkedChildsCount) {
        this._checkedChildsCount = _checkedChildsCount;
    }

    public boolean getIsCheckable() {
        return _isCheckable;
    }

    public void setIsCheckable(boolean _isCheckable) {
        this._isCheckable = _isCheckable;
    }

}

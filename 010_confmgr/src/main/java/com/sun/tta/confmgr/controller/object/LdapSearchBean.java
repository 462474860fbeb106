package com.sun.tta.confmgr.controller.object;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.TableDataProvider;
import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.LdapEntity;
import com.sun.tta.confmgr.model.object.ApplicationAssignmentDataProvider;
import com.sun.web.ui.component.Checkbox;
import com.sun.web.ui.component.TableRowGroup;
import com.sun.web.ui.model.Option;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.naming.NamingException;

public class LdapSearchBean implements Serializable {

    // Constants used for LDAP filter.
    private static final String OPEN_PARENTHESIS = "(";
    private static final String CLOSE_PARENTHESIS = ")";
    private static final String EQUAL_OPERATOR = "=";
    private static final String LOWER_OPERATOR = "<=";
    private static final String GREATER_OPERATOR = ">=";
    private static final String APPROX_OPERATOR = "~=";
    private static final String WILD_CARD = "*";
    private static final String AND_BOOLEAN_OPERATOR = "&";
    private static final String OR_BOOLEAN_OPERATOR = "|";
    private static final String NOT_BOOLEAN_OPERATOR = "!";
    private static final String LINE_SEPARATOR = "\r\n";
    private static final String HTML_LINE_SEPARATOR = "<BR/>";
    // current Interld.
    private InterId currentEntityId;
    // Is search edited flag.
    private boolean mIsSearchEdited = false;
    // Is simple search. If it's true, the UI will show simple search mode.
    // Otherwise, the UI will show advanced search mode.
    private boolean mIsSimpleSearch = true;
    // Search URLs.
    private String[] mFilterUrls;
    // Search root Interld.
    private InterId mSearchRootId;
    // Filter type.
    private FilterType mFilterType = FilterType.all;
    // Filters.
    private ObjectListDataProvider mFilters;
    // Table row group of filters.
    private TableRowGroup mFiltersGroup;
    // Table select of filters.
    private TableSelect mFiltersSelect = new TableSelect("#{filters.tableRow}");
    // Table row group of preview result users.
    private TableRowGroup mPreviewResultGroup;
    // Preview result users.
    private ObjectListDataProvider mPreviewResultUsers;

    /**
     * Constructor of LDAPSearchBean. Initialize search root Interld and search
     * filter.
     *
     * @throws java.rmi.RemoteException
     */
    public LdapSearchBean() throws RemoteException {
        currentEntityId = Entity.currentEntity().getId();
        load();
    }

    /**
     *
     * @return true, if reload is successfully complete; false, otherwise.
     */
    public boolean isReload() throws RemoteException {
        if (!currentEntityId.equals(Entity.currentEntity().getId())) {
            currentEntityId = Entity.currentEntity().getId();
            load();
        }
        return true;
    }

    /**
     * Load search root Interld and search filter.
     *
     */
    private void load() throws RemoteException {
        mFilterUrls = Entity.currentEntity().getAttributes("scottamembersearch");
        parseSearchUrl();
        mIsSearchEdited = false;
    }

    /**
     *
     * @param event indicate click save search filter.
     */
    public void saveSearchFilter(ActionEvent event) throws RemoteException {
        Entity.currentEntity().setMultiAttribute("scottamembersearch", getFilterStrings());
        Entity.currentEntity().save();
        load();
        getSelect().clear();
    }

    /**
     *
     * @param event indicate click reset search filter.
     */
    public void resetSearchFilter(ActionEvent event) throws RemoteException {
        load();
        getSelect().clear();
    }

    /**
     * Click add filter.
     *
     * @param event indicate click add filter.
     */
    public void addFilterLine(ActionEvent event) {
        mFilters.addObject(new Filter(FilterAttribute.cn, FilterRelation.is, ""));
        mFilters.commitChanges();
        getSelect().clear();
        mIsSearchEdited = true;
    }

    /**
     *
     * @param event indicate click delete search filter.
     */
    public void deleteFilterLine(ActionEvent event) {
        for (RowKey rowKey : getFiltersGroup().getRenderedSelectedRowKeys()) {
            mFilters.removeObject(rowKey);
        }
        mFilters.commitChanges();
        getSelect().clear();

        mIsSearchEdited = true;
    }

    /**
     *
     * @param event indicate click select simple mode.
     */
    public void selectSimple(ActionEvent event) throws RemoteException {
        parseSearchUrl();
        getSelect().clear();
    }

    /**
     *
     * @param event indicate click select advanced mode.
     */
    public void selectAdvanced(ActionEvent event) {
        mIsSimpleSearch = false;
        mFilterType = FilterType.all;
        mFilters = new ObjectListDataProvider();
        mSearchRootId = null;
        getSelect().clear();
    }

    /**
     *
     * @return select ldap user window.
     */
    public String loadSelectRootWindow() {
        return "loadselectldapuserwindow";
    }

    /**
     * Set mSearchRootId and mIsSearchEdited valuesby the selected ldap user,
     * return ldap user selected page
     *
     * @return ldap user selected page.
     * @throws RemoteException
     * @throws NamingException
     */
    public String selectRootDn() throws RemoteException, NamingException {
        InterId resultInterId =
                new SelectLdapUserBean().getBean().getSelectedEntityId();
        if (resultInterId != null && !resultInterId.equals(mSearchRootId)) {
            mSearchRootId =
                    new SelectLdapUserBean().getBean().getSelectedEntityId();
            mIsSearchEdited = true;
        }
        return "ldapuserselected";
    }

    /**
     *
     * @return result page.
     * @throws RemoteException
     * @throws NamingException
     */
    public String previewResult() throws RemoteException, NamingException {
        loadPreviewResultUsers();
        return "previewldapsearchresult";
    }

    /**
     * Parse the search URL. According to result, set values to
     * filter/filterType/mSearchRootId.
     *
     */
    private void parseSearchUrl() throws RemoteException {
        mFilters = new ObjectListDataProvider();
        mSearchRootId = new InterId("", InterId.Type.ENTITY_CONTAINER,
                InterId.Backend.LDAP);
        // Do not have search URL, simple mode
        if (mFilterUrls.length == 0) {
            mIsSimpleSearch = true;

            return;
        } // Have one search URL, maybe simple mode.
        else if (mFilterUrls.length == 1) {
            mIsSimpleSearch = true;

            String resultRoot = "";
            String resultFilter = "";

            // Decode URL
            if (mFilterUrls[0].toLowerCase().startsWith("ldap://")) {
                String[] decodeResult = LdapEntity.decodeLdapUrl(mFilterUrls[0]);
                if (decodeResult == null) {
                    mIsSimpleSearch = false;
                    return;
                }

                // URL with subtree scope, can parse.
                mSearchRootId =
                        new InterId(decodeResult[0],
                        InterId.Type.ENTITY_CONTAINER,
                        InterId.Backend.LDAP);
                int scope = Integer.parseInt(decodeResult[1]);
                resultFilter = decodeResult[2];
                if (scope != 2) {
                    mIsSimpleSearch = false;
                    return;
                }
            } // only ldap filter
            else {
                resultFilter = mFilterUrls[0];
                // Could not decode URL, do not contain host and port
                mSearchRootId =
                        new InterId("", InterId.Type.ENTITY_CONTAINER,
                        InterId.Backend.LDAP);
            }

            // Remove the outside parentheses.
            if (resultFilter.startsWith(OPEN_PARENTHESIS)) {
                resultFilter =
                        resultFilter.substring(OPEN_PARENTHESIS.length());
            }
            if (resultFilter.endsWith(CLOSE_PARENTHESIS)) {
                resultFilter =
                        resultFilter.substring(0,
                        resultFilter.length() - CLOSE_PARENTHESIS.length());
            }

            // Parse result filter. Get filter items and filter type
            List<Filter> resultFilters = new LinkedList<Filter>();
            String intermedResult;
            if (resultFilter.startsWith(OR_BOOLEAN_OPERATOR)) {
                mFilterType = FilterType.any;
                intermedResult = resultFilter.substring(OR_BOOLEAN_OPERATOR.length());
            } else if (resultFilter.startsWith(AND_BOOLEAN_OPERATOR)) {
                mFilterType = FilterType.all;
                intermedResult = resultFilter.substring(AND_BOOLEAN_OPERATOR.length());
            } else if (resultFilter.startsWith(NOT_BOOLEAN_OPERATOR)) {
                mFilterType = FilterType.none;
                intermedResult = resultFilter.substring(NOT_BOOLEAN_OPERATOR.length());
                if (intermedResult.startsWith(OPEN_PARENTHESIS + OR_BOOLEAN_OPERATOR)
                        && intermedResult.endsWith(CLOSE_PARENTHESIS)) {
                    intermedResult = intermedResult.substring(
                            (OPEN_PARENTHESIS + OR_BOOLEAN_OPERATOR).length(),
                            intermedResult.length() - CLOSE_PARENTHESIS.length());
                }
            } else {
                mFilterType = FilterType.all;
                if (resultFilter.length() == 0) {
                    return;
                }

                // uses Filter to parse search filter string.
                Filter filter = null;
                try {
                    filter = Filter.parseFilter(resultFilter);
                } catch (Exception ex) {
                }

                if (filter == null) {
                    mIsSimpleSearch = false;
                    return;
                }

                resultFilters.add(filter);
                mFilters.setList(resultFilters);
                return;
            }

            Pattern p =
                    Pattern.compile("\\([^\\" + OPEN_PARENTHESIS
                    + "\\" + CLOSE_PARENTHESIS + "]+\\)");
            Matcher m = p.matcher(intermedResult);
            int lastEnd = 0;
            while (m.find()) {
                if (m.start() != lastEnd) {
                    mIsSimpleSearch = false;
                    return;
                }
                lastEnd = m.end();
                // uses Filter to parse search filter string.
                Filter filter = null;
                try {
                    filter = Filter.parseFilter(m.group());
                } catch (Exception ex) {
                }

                if (filter == null) {
                    mIsSimpleSearch = false;
                    return;
                }

                resultFilters.add(filter);
            }
            if (lastEnd != intermedResult.length()) {
                mIsSimpleSearch = false;
                return;
            }

            mFilters.setList(resultFilters);
        } // Have multiple search URLs, advanced mode.
        else {
            mIsSimpleSearch = false;
        }
    }

    /**
     * Get mFilterUrls
     *
     * @return URLs according to mFilters, filterType and mSearchRootId if
     * mIsSimpleSearch is true;
     *
     * return mFilterURLs, if mIsSimpleSearch is false
     */
    private String[] getFilterStrings() {
        if (mIsSimpleSearch) {
            String searchRoot = "";
            if (mSearchRootId != null &&
                    !mSearchRootId.getLocalPath().equals("userTree_label")) {
                searchRoot = mSearchRootId.getLdapPath();
            }

            StringBuilder searchFilter = new StringBuilder();
            List<Filter> filters = getFilterTableContent();

            if (filters.size() > 1 || mFilterType.equals(FilterType.none)) {
                searchFilter.append(OPEN_PARENTHESIS);
                searchFilter.append(mFilterType.getOperator());
                if (filters.size() > 1 && mFilterType.equals(FilterType.none)) {
                    searchFilter.append(OPEN_PARENTHESIS).append(OR_BOOLEAN_OPERATOR);
                }
            }
            for (Filter filter : filters) {
                searchFilter.append(filter.toString());
            }

            if (filters.size() > 1 || mFilterType.equals(FilterType.none)) {
                if (filters.size() > 1 && mFilterType.equals(FilterType.none)) {
                    searchFilter.append(CLOSE_PARENTHESIS);
                }
                searchFilter.append(CLOSE_PARENTHESIS);
            }

            if (searchRoot.length() == 0) {
                mFilterUrls = new String[]{searchFilter.toString()};
            } else {
                mFilterUrls = new String[]{
                            LdapEntity.encodeLdapUrl(searchRoot,
                            searchFilter.toString())};
            }
        }

        return mFilterUrls;
    }

    /**
     * Get the filter table contents, when recreate the filters.
     *
     * @return the list of filter lines.
     */
    private List<Filter> getFilterTableContent() {
        List<Filter> filterContents = new ArrayList();

        FacesContext context = FacesContext.getCurrentInstance();
        String filterGroupID = mFiltersGroup.getClientId(context);
        List<UIComponent> childList = mFiltersGroup.getChildren();
        List<String> valueInput = new ArrayList();
        for (UIComponent uiRow : childList) {
            UIComponent component = uiRow.getChildren().get(0);
            if (component instanceof UIInput &&
                    !(component instanceof Checkbox)) {
                valueInput.add(component.getClientId(context).substring(filterGroupID.length()));
            }
        }
        Map paramMap = context.getExternalContext().getRequestParameterMap();
        for (RowKey rowKey : mFiltersGroup.getRenderedRowKeys()) {
            FilterAttribute nCN = FilterAttribute.cn;
            FilterRelation nRelation = FilterRelation.is;
            String nValue = "";
            for (String suffix : valueInput) {
                String value = (String) paramMap.get(filterGroupID + ":" + rowKey.getRowId() + suffix);
                if ((filterGroupID + ":" + rowKey.getRowId() + suffix).endsWith("nameDropDown")) {
                    nCN = FilterAttribute.valueOf(value);
                } else if ( (filterGroupID + ":" + rowKey.getRowId() + suffix).
                    endsWith("relationDropDown")) {
                    nRelation = FilterRelation.valueOf(value);
                } else if ( (filterGroupID + ":" + rowKey.getRowId() + suffix).
                    endsWith("textField")) {
                    nValue = value;
                }
            }
            filterContents.add(new Filter(nCN, nRelation, nValue));
        }
        return filterContents;
    }

    public boolean getIsSimpleSearch() {
        return mIsSimpleSearch;
    }

    public void setIsSimpleSearch(boolean isSimpleSearch) {
        mIsSimpleSearch = isSimpleSearch;
    }

    public boolean getIsAdvancedSearch() {
        return (!mIsSimpleSearch);
    }

    public void setIsAdvancedSearch(boolean isAdvancedSearch) {
    }

    /**
     *
     * @return UI search root Interld path. This value only uses UI display.
     */
    public String getUiSearchRoot() {
        return mSearchRootId.getUiPath();
    }

    /**
     *
     * @return search root Interld string. This value does not use UI display.
     */
    public String getSearchRoot() {
        return mSearchRootId.toString();
    }

    /**
     * 
     * @return mFilterUrls joined by line separators.
     */
    public String getSearchUrls() {
        StringBuilder urlsString = new StringBuilder();
        for (String url : mFilterUrls) {
            urlsString.append(url).append(LINE_SEPARATOR);
        }

        int index = urlsString.length();
        if (index > 0) {
            urlsString.delete(index - LINE_SEPARATOR.length(), index);
        }

        return urlsString.toString();
    }

    /**
     *
     * @param searchUrls search URLs separated by line separators.
     */
    public void setSearchUrls(String searchUrls) {
        mFilterUrls = searchUrls.split(LINE_SEPARATOR);
    }

    /**
     *
     * @return read only text of mFilterUrls.
     */
    public String getSearchUrlsReadOnly() {
        StringBuilder urlsString = new StringBuilder();
        for (String url : mFilterUrls) {
            urlsString.append(url).append(HTML_LINE_SEPARATOR);
        }

        int index = urlsString.length();
        if (index > 0) {
            urlsString.delete(index - HTML_LINE_SEPARATOR.length(), index);
        }

        return urlsString.toString();
    }

    /**
     *
     * @return Types of filters. Used FilterType to generate options.
     */
    public Option[] getFilterTypes() {
        Option[] type = new Option[FilterType.values().length];
        int index = 0;
        for (FilterType temp : FilterType.values()) {
            type[index++] = new Option(temp.toString(), temp.getL10nType());
        }
        return type;
    }

    /**
     *
     * @return the type of FilterTypes.
     */
    public String getFilterType() {
        return mFilterType.toString();
    }

    /**
     *
     * @param type pass a FilterTypes name to set FilterType.
     */
    public void setFilterType(String type) {
        mFilterType = FilterType.valueOf(type);
    }

    /**
     *
     * @return Name of attributes. Used FilterAttribute to generate options.
     */
    public Option[] getAttributes() {
        Option[] attribute = new Option[FilterAttribute.values().length];
        int index = 0;
        for (FilterAttribute temp : FilterAttribute.values()) {
            attribute[index++] = new Option(temp.toString(),
                    temp.getL10nAttribute());
        }
        return attribute;
    }

    /**
     *
     * @return Relationship types of attributes and given values. Used
     * FilterRelation to generate options.
     */
    public Option[] getRelations() {
        Option[] relation = new Option[FilterRelation.values().length];
        int index = 0;
        for (FilterRelation temp : FilterRelation.values()) {
            relation[index++] = new Option(temp.toString(),
                    temp.getL10nRelation());
        }
        return relation;
    }

    /**
     *
     * @return string format of edited flag.
     */
    public String getIsSearchEdited() {
        return Boolean.toString(mIsSearchEdited);
    }

    /**
     *
     * @param isSearchEdited "true" or "false"
     */
    public void setIsSearchEdited(String isSearchEdited) {
        mIsSearchEdited = Boolean.parseBoolean(isSearchEdited);
    }

    /**
     *
     * @return filters
     */
    public TableDataProvider getFilters() {
        return mFilters;
    }

    /**
     *
     * @param filters provide filters list
     */
    public void setFilters(TableDataProvider filters) {
        mFilters = (ObjectListDataProvider) filters;
    }

    /**
     *
     * @return mFiltersGroup
     */
    public TableRowGroup getFiltersGroup() {
        return mFiltersGroup;
    }

    public void setFiltersGroup(TableRowGroup filtersGroup) {
        mFiltersGroup = filtersGroup;
    }

    public TableSelect getSelect() {
        return mFiltersSelect;
    }

    public String getAppName() {
        return Entity.currentEntity().getId().getUiName();
    }

    public String getAppLocation() {
        return Entity.currentEntity().getId().getUiLocation();
    }

    public String getAppType() {
        return Entity.currentEntity().getId().getUiType();
    }

    /**
     * Loads the users matching the current search filters.
     */
    public void loadPreviewResultUsers() throws RemoteException, NamingException {
        ApplicationAssignmentDataProvider provider = new ApplicationAssignmentDataProvider(Entity.currentEntity().getId());
        String[] filterUrls = getFilterStrings();
        List<InterId> userList = new ArrayList<InterId>(provider.exploreLdapSearch(filterUrls));

        mPreviewResultUsers = new ObjectListDataProvider();
        mPreviewResultUsers.setList(userList);
    }

    /**
     *
     * @return preview result users
     */
    public TableDataProvider getPreviewResultUsers() throws RemoteException {

        return mPreviewResultUsers;
    }

    /**
     *
     * @return mPreviewResultGroup
     */
    public TableRowGroup getPreviewResultGroup() {
        return mPreviewResultGroup;
    }

    public void setPreviewResultGroup(TableRowGroup previewResultGroup) {
        mPreviewResultGroup = previewResultGroup;
    }

    /**
     * FilterType. If 'all' is selected, boolean operator "&" is used;
     * If 'any' is selected, boolean operator "|" is used;
     * If 'none' is selected, boolean operator "!" is used.
     */
    static enum FilterType {

        all,
        any,
        none;

        /**
         *
         * @return l10n filter type.
         */
        public String getL10nType() {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                    "application_filterType_" +
                    this.toString() + "_value");
        }

        /**
         *
         * @return corresponding boolean operator.
         */
        public String getOperator() {
            switch (this) {
                case none:
                    return NOT_BOOLEAN_OPERATOR;
                case any:
                    return OR_BOOLEAN_OPERATOR;
                case all:
                default:
                    return AND_BOOLEAN_OPERATOR;
            }
        }

        /**
         *
         * @param operator operator string
         * @return filter type corresponding with the operator string
         */
        public static FilterType parseOperator(String operator) {
            if (operator.equals(AND_BOOLEAN_OPERATOR)) {
                return all;
            } else if (operator.equals(OR_BOOLEAN_OPERATOR)) {
                return any;
            } else {
                return none;
            }
        }
    }

    /**
     * Attributes supported in the filters.
     */
    static enum FilterAttribute {

        cn,
        sn,
        uid,
        mail,
        l,
        c,
        memberOf,
        departmentNumber;

        /**
         *
         * @return l10n attribute.
         */
        public String getL10nAttribute() {
            return this.toString();
        }
    }

    /**
     * Relationship types of attributes and given values.
     */
    static enum FilterRelation {

        is,
        contain,
        start,
        end,
        lower,
        greater,
        approx;

        /**
         *
         * @return l10n relation types string.
         */
        public String getL10nRelation() {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                    "application_filterRelation_" +
                    this.toString() + "_value");
        }
    }

    /**
     * A single LDAP filter line: attribute, relation and value.
     */
    public static class Filter {

        // Represents the attribute.
        private FilterAttribute attribute;
        // Represents the relation between attribute and given value.
        private FilterRelation relation;
        // Value of the attribute.
        private String text;

        /**
         *
         * @param nAttribute attribute
         * @param nRelation any relationship
         * @param nText any value
         */
        public Filter(final FilterAttribute nAttribute,
                final FilterRelation nRelation,
                final String nText) {
            this.attribute = nAttribute;
            this.relation = nRelation;
            this.text = nText;
        }

        /**
         *
         * @return attribute name.
         */
        public String getAttribute() {
            return attribute.toString();
        }

        /**
         *
         * @param nAttribute attribute
         */
        public void setAttribute(String nAttribute) {
            this.attribute = FilterAttribute.valueOf(nAttribute);
        }

        /**
         *
         * @return relation name.
         */
        public String getRelation() {
            return relation.toString();
        }

        /**
         *
         * @param nRelation set relationship by the given name.
         */
        public void setRelation(String nRelation) {
            this.relation = FilterRelation.valueOf(nRelation);
        }

        /**
         *
         * @return value.
         */
        public String getText() {
            return text;
        }

        /**
         *
         * @param nText value
         */
        public void setText(String nText) {
            this.text = nText;
        }

        /**
         * Parse search filter string. Create corresponding Filter object based
         * on this search filter string. If this filter is invalid, return null
         * object.
         *
         * @param filterString search filter string.
         * @return corresponding Filter object
         */
        public static Filter parseFilter(String filterString) {
            Filter filter = null;

            if (filterString.startsWith(OPEN_PARENTHESIS)) {
                filterString =
                        filterString.substring(OPEN_PARENTHESIS.length());
            }
            if (filterString.endsWith(CLOSE_PARENTHESIS)) {
                filterString =
                        filterString.substring(0,
                        filterString.length() - CLOSE_PARENTHESIS.length());
            }
            if (filterString.contains(OPEN_PARENTHESIS) ||
                    filterString.contains(CLOSE_PARENTHESIS) ||
                    filterString.contains(AND_BOOLEAN_OPERATOR) ||
                    filterString.contains(OR_BOOLEAN_OPERATOR) ||
                    filterString.contains(NOT_BOOLEAN_OPERATOR)) {
                return filter;
            }

            int pos = filterString.indexOf(APPROX_OPERATOR);
            if (pos > 0) {
                String attr = filterString.substring(0, pos);
                String value =
                        filterString.substring(pos + APPROX_OPERATOR.length());
                return new Filter(FilterAttribute.valueOf(attr),
                        FilterRelation.approx, value);
            }
            pos = filterString.indexOf(LOWER_OPERATOR);
            if (pos > 0) {
                String attr = filterString.substring(0, pos);
                String value =
                        filterString.substring(pos + LOWER_OPERATOR.length());
                return new Filter(FilterAttribute.valueOf(attr),
                        FilterRelation.lower, value);
            }
            pos = filterString.indexOf(GREATER_OPERATOR);
            if (pos > 0) {
                String attr = filterString.substring(0, pos);
                String value =
                        filterString.substring(pos + GREATER_OPERATOR.length());
                return new Filter(FilterAttribute.valueOf(attr),
                        FilterRelation.greater, value);
            }
            pos = filterString.indexOf(EQUAL_OPERATOR);
            if (pos > 0) {
                // An equal expression.
                // Get attribute and value.
                String attr = filterString.substring(0, pos);
                String value =
                        filterString.substring(pos + EQUAL_OPERATOR.length());

                // Get relation type between attribute and value.
                boolean isStartWith = value.startsWith(WILD_CARD);
                boolean isEndWith = value.endsWith(WILD_CARD);
                if (isStartWith) {
                    value =
                            value.substring(WILD_CARD.length());
                }
                if (isEndWith) {
                    value =
                            value.substring(0,
                            value.length() -
                            WILD_CARD.length());
                }

                FilterRelation relation;
                if (isStartWith) {
                    if (isEndWith) {
                        relation = FilterRelation.contain;
                    } else {
                        relation = FilterRelation.end;
                    }
                } else {
                    if (isEndWith) {
                        relation = FilterRelation.start;
                    } else {
                        relation = FilterRelation.is;
                    }
                }

                return new Filter(FilterAttribute.valueOf(attr), relation,
                        value);
            }

            return filter;
        }

        /**
         *
         * @return convert this Filter object to string.
         */
        @Override
        public String toString() {
            StringBuilder filterString = new StringBuilder();

            filterString.append(OPEN_PARENTHESIS);
            filterString.append(attribute.toString());
            switch (relation) {
                case is:
                    filterString.append(EQUAL_OPERATOR).append(text);
                    break;
                case end:
                    filterString.append(EQUAL_OPERATOR).append(WILD_CARD).
                            append(text);
                    break;
                case contain:
                    filterString.append(EQUAL_OPERATOR).append(WILD_CARD).
                            append(text).append(WILD_CARD);
                    break;
                case start:
                    filterString.append(EQUAL_OPERATOR).append(text).
                            append(WILD_CARD);
                    break;
                case lower:
                    filterString.append(LOWER_OPERATOR).append(text);
                    break;
                case greater:
                    filterString.append(GREATER_OPERATOR).append(text);
                    break;
                case approx:
                    filterString.append(APPROX_OPERATOR).append(text);
                    break;
                default:
                    break;
            }
            filterString.append(CLOSE_PARENTHESIS);

            return filterString.toString();
        }
    }
}

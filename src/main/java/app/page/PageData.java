package app.page;

/**
 * A page of a grouped list: the title page of a group (TitleData) is one. GroupedData holds one
 * page with the items of its group.
 */
public interface PageData {
}

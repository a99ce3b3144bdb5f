/*
 * Required, along with PageContent, of the header fragment type V in BasePassportPage.
 */
package app.page.detail;

public interface PageMarker {
    // 这是一个标记接口，用于标识页面。
}

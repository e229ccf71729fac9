// The auto-bookmark, in every page: MainActivity runs saveAutoBookmark() when the app stops
// and removeAutoBookmark() when it restarts; index.html goes to a kept page when it opens.
function saveAutoBookmark() {
    localStorage.setItem('autoBookmark', location.href);
}
function removeAutoBookmark() {
    localStorage.removeItem('autoBookmark');
}

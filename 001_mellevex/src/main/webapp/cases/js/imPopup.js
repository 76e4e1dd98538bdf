// Opens url in the popup window called name, of the given size.
function imPopup(url, name, width, height) {
	var popup = window.open(url, name, "width=" + width + ",height=" + height + ",resizable=yes,scrollbars=yes");
	popup.focus();
	return popup;
}

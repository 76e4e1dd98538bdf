// The client side of the layouts that mellevex.layout renders: the focus, the report buttons'
// links, the timeline buttons and the operations of the layout XML editor.

function my_getelementbyid(id) { return document.getElementById(id); }

// Runs fn once the page is loaded.
function addLoadEvent(fn, order) { window.addEventListener('load', fn); }

function openPrintFriendly(url) { imPopup(url, 'printfriendly', 800, 600); }

// The radar view belongs to an outside service; the page names its address in radarUrl.
function openRadar(width, height) {
	if (window.radarUrl) window.open(radarUrl, 'radar', 'width=' + parseInt(width) + ',height=' + parseInt(height));
}

// Posts the form with the operation op (cOp).
function doSubmit(form, op) { form.cOp.value = op; form.submit(); }

// Buttons in the container that page the timeline timelineId back and forth.
function IMTimeLineButtons(containerId, timelineId, integrated, getPbsServlet) {
	var timeline = my_getelementbyid(timelineId), box = my_getelementbyid(containerId);
	if (!timeline || !box) return;
	box.innerHTML = '<a href="#">&laquo;</a> <a href="#">&raquo;</a>';
	[-1, 1].forEach(function (dir, i) {
		box.children[i].onclick = function () { timeline.scrollLeft += dir * timeline.clientWidth / 2; return false; };
	});
}

// The XML editor: the operation on the part id through the form addChildForm, keeping the scroll position.
function xmlOp(op, id) {
	var f = document.addChildForm;
	f.cOp.value = op;
	f.cID.value = id;
	f.scrollx.value = Math.round(window.scrollX);
	f.scrolly.value = Math.round(window.scrollY);
	f.submit();
}

// Adds a part of the type chosen in selectId to the part id, after its part prevId.
function xmlAdd(id, prevId, selectId) {
	document.addChildForm.cPrevID.value = prevId;
	document.addChildForm.cChildType.value = my_getelementbyid(selectId).value;
	xmlOp('add', id);
}

// Lists the announcements the page's REST link returns.
document.addEventListener("DOMContentLoaded", function () {
    var box = document.querySelector("[data-rest]");
    fetch(box.dataset.rest).then(function (r) { return r.json(); }).then(function (data) {
        (data.items || data).forEach(function (a) {
            var p = document.createElement("p");
            p.textContent = a.name || a.title;
            box.appendChild(p);
        });
    });
});

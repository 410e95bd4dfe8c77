// Plain cluster page: shows the gauges of each ClusterDataFrame received over /ws and keeps the
// user's slot layout in /config (read with GET, saved through the app bridge or POST /config).
var GAUGES = {
  rpm:        { label: "RPM",      value: function (f) { return f.rpm; }, max: function (f) { return f.maxRpm; } },
  speed:      { label: "Speed",    value: function (f) { return f.speed; }, max: function () { return 240; } },
  coolant:    { label: "Coolant",  value: function (f) { return f.coolant; }, max: function () { return 130; } },
  fuelLevel:  { label: "Fuel %",   value: function (f) { return f.fuelLevel; }, max: function () { return 100; } },
  boost:      { label: "Boost",    value: function (f) { return f.boost; }, max: function () { return 200; } },
  baro:       { label: "Baro",     value: function (f) { return f.baro; }, max: function () { return 110; } },
  oilTemp:    { label: "Oil",      value: function (f) { return f.oilTemp; }, max: function () { return 150; } },
  throttle:   { label: "Throttle", value: function (f) { return f.throttle; }, max: function () { return 100; } },
  instantMpg: { label: "MPG",      value: function (f) { return f.instantMpg; }, max: function () { return 80; } },
  avgMpg:     { label: "Avg MPG",  value: function (f) { return f.avgMpg; }, max: function () { return 80; } }
};
var DEFAULT_SLOTS = ["rpm", "speed", "coolant", "fuelLevel"];

var state = { frame: window.INITIAL_FRAME || {}, config: { slots: DEFAULT_SLOTS.slice(), options: {} },
  editAccess: false, fuelTilt: 0 };
// The app enters edit mode with `state.editMode = true;`, so setting it redraws the page.
var editModeValue = false;
Object.defineProperty(state, "editMode", {
  get: function () { return editModeValue; },
  set: function (v) { editModeValue = !!v; render(); }
});

function bridge() { return window.ZenvoLorBridge; }

function fmt(v) {
  if (v === null || v === undefined) return "--";
  return Math.round(v).toString();
}

function render() {
  var f = state.frame;
  document.body.classList.toggle("edit", !!state.editMode);
  document.body.style.color = f.text || "#f2f4f7";
  document.body.style.transform = f.rotationDeg ? "rotate(" + f.rotationDeg + "deg)" : "";
  document.getElementById("status").textContent =
    (f.isConnected ? "Connected" : "Disconnected") + (f.isSim ? " (sim)" : "") + " - " + (f.layout || "");
  document.getElementById("save").hidden = !state.editMode;
  var box = document.getElementById("gauges");
  box.innerHTML = "";
  state.config.slots.forEach(function (key, slot) {
    var g = GAUGES[key] || GAUGES.rpm;
    var v = g.value(f);
    var el = document.createElement("div");
    el.className = "gauge";
    el.style.borderColor = f.theme || "#22d3ee";
    if (f.gaugeGlowEnabled) el.style.boxShadow = "0 0 12px " + (f.gaugeGlowColor || f.theme);
    if (key === "rpm" && v !== null && v !== undefined && v >= f.redline) el.style.borderColor = "#ef4444";
    if (key === "fuelLevel" && state.fuelTilt) el.style.transform = "rotate(" + state.fuelTilt + "deg)";
    var pct = (v === null || v === undefined) ? 0 : Math.max(0, Math.min(100, 100 * v / g.max(f)));
    el.innerHTML = '<div class="value"></div><div class="label"></div><div class="bar"></div>';
    el.querySelector(".value").textContent = fmt(v);
    el.querySelector(".label").textContent = g.label;
    el.querySelector(".bar").style.width = pct + "%";
    el.querySelector(".bar").style.background = f.theme || "#22d3ee";
    var timer = null;
    el.addEventListener("touchstart", function () {
      timer = setTimeout(function () { if (bridge()) bridge().onGaugeLongPress(slot); }, 600);
    });
    el.addEventListener("touchend", function () { clearTimeout(timer); });
    el.addEventListener("contextmenu", function (e) { e.preventDefault(); if (bridge()) bridge().onGaugeLongPress(slot); });
    box.appendChild(el);
  });
}

function applyConfig(config) {
  if (!config || typeof config !== "object") return;
  state.config = {
    slots: Array.isArray(config.slots) && config.slots.length ? config.slots : DEFAULT_SLOTS.slice(),
    options: config.options || {}
  };
  render();
}

function loadConfig() {
  return fetch("/config").then(function (r) { return r.json(); }).then(applyConfig).catch(function () {});
}

function pushSnapshot() {
  if (bridge()) bridge().pushClusterSnapshot(JSON.stringify(state.config));
}

function saveConfig() {
  var json = JSON.stringify(state.config);
  pushSnapshot();
  if (bridge()) {
    bridge().saveConfig(json);
    return;
  }
  // Without the app bridge (a plain browser) the server endpoint stores it; it refuses without
  // custom layouts.
  fetch("/config", { method: "POST", headers: { "Content-Type": "application/json" }, body: json });
}

function connect() {
  var ws = new WebSocket("ws://127.0.0.1:" + window.CLUSTER_PORT + "/ws");
  ws.onmessage = function (event) {
    var msg = JSON.parse(event.data);
    if (msg.type === "configUpdated") { loadConfig(); return; }
    if (msg.type === "data") { state.frame = msg; render(); }
  };
  ws.onclose = function () { setTimeout(connect, 1000); };
}

window.ZenvoLor = {
  setFuelTilt: function (deg) { state.fuelTilt = deg; render(); },
  setEditAccess: function (allowed) {
    state.editAccess = !!allowed;
    if (!allowed) state.editMode = false; else render();
  },
  assignGaugeSlot: function (slot, type) {
    if (!GAUGES[type]) return;
    state.config.slots[slot] = type;
    render();
    saveConfig();
  },
  restoreState: function (json) { applyConfig(JSON.parse(json)); pushSnapshot(); },
  setOption: function (id, enabled) { state.config.options[id] = !!enabled; render(); saveConfig(); }
};

document.getElementById("exit").onclick = function () { if (bridge()) bridge().onExit(); };
document.getElementById("settings").onclick = function () { if (bridge()) bridge().openSettings(); };
document.getElementById("sim").onclick = function () { if (bridge()) bridge().enableSimMode(); };
document.getElementById("edit").onclick = function () {
  if (bridge()) { bridge().activateEditMode(); } else { state.editMode = true; }
};
document.getElementById("save").onclick = function () { saveConfig(); state.editMode = false; };

if (bridge()) {
  try { state.editAccess = JSON.parse(bridge().getEditionFlags()).premium; } catch (e) {}
}
render();
loadConfig().then(pushSnapshot);
connect();

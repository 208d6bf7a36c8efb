// The player page's script, shared by index.html and index-tv.html. It reads an M3U playlist,
// lists its channels and drives the app's player through the bridge m3uConnector
// (MainActivity.M3uJsConnector). It loads in Node too, where its tests run it without a page.
'use strict';

var LANG = {
    channelLoadError: 'The channel could not be loaded.',
    noPlaylist: 'This file is not an M3U playlist (#EXTM3U is missing).',
    noChannels: 'The playlist holds no channels.',
    channelsLoaded: '%n channels loaded.',
    badBuffer: 'Buffer seconds must be a whole number up to 9999.'
};

var channels = [];
var current = -1;
var previous = -1;
var playing = -1;
var paused = false;
var subtitles = false;

function getLang(key) {
    return LANG[key] || key;
}

function debug(msg) {
    console.log(msg);
}

function el(id) {
    return typeof document === 'undefined' ? null : document.getElementById(id);
}

function attribute(line, name) {
    var match = new RegExp(name + '="([^"]*)"').exec(line);
    return match ? match[1] : '';
}

// Returns the playlist's channels, or null when the text is not an M3U playlist.
function parseM3u(text) {
    var lines = text.replace(/^\uFEFF/, '').split(/\r?\n/);
    if (lines[0].trim().indexOf('#EXTM3U') !== 0) return null;
    var list = [], entry = null, match;
    lines.forEach(function (raw) {
        var line = raw.trim();
        if (line.indexOf('#EXTINF') === 0) {
            entry = { name: line.slice(line.lastIndexOf(',') + 1).trim(), logo: attribute(line, 'tvg-logo'),
                group: attribute(line, 'group-title'), drmType: '', drmLicense: '' };
        } else if (entry && (match = /^#KODIPROP:inputstream\.adaptive\.license_(type|key)=(.*)$/.exec(line))) {
            entry[match[1] === 'type' ? 'drmType' : 'drmLicense'] = match[2].trim();
        } else if (entry && line && line[0] !== '#') {
            entry.url = line;
            list.push(entry);
            entry = null;
        }
    });
    return list;
}

// A bad file leaves the list that was there.
function loadPlaylist(text) {
    var list = parseM3u(text);
    if (!list || !list.length) {
        showMessage(getLang(list ? 'noChannels' : 'noPlaylist'));
        return false;
    }
    channels = list;
    current = previous = playing = -1;
    render();
    m3uConnector.printToast(getLang('channelsLoaded').replace('%n', list.length));
    return true;
}

function playChannel(index) {
    var channel = channels[index];
    if (!channel) return;
    if (index !== current) previous = current;
    current = index;
    playing = -1;
    paused = false;
    showChannelError(null);
    m3uConnector.setDrmLicense(channel.drmType, channel.drmLicense);
    m3uConnector.loadVideo(channel.url, channel.name, channel.group, channel.logo || '');
    render();
}

function channelPlayingCallback() {
    playing = current;
    render();
}

// Shown until the next channel is chosen; a null title hides it.
function showChannelError(title, message) {
    var box = el('error');
    if (!box) return;
    box.hidden = !title;
    box.textContent = title ? title + ' ' + (message || '') : '';
}

function showMessage(text) {
    var box = el('message');
    if (!box) return;
    box.textContent = text;
    box.hidden = false;
    clearTimeout(showMessage.timer);
    showMessage.timer = setTimeout(function () { box.hidden = true; }, 5000);
}

// Buffer seconds take whole numbers only, small enough for the app's int milliseconds; empty fields change nothing.
function applySettings(userAgent, bufferSeconds) {
    if (bufferSeconds && !/^\d{1,4}$/.test(bufferSeconds)) {
        showMessage(getLang('badBuffer'));
        return false;
    }
    if (userAgent) m3uConnector.setUserAgent(userAgent);
    if (bufferSeconds) m3uConnector.setBufferLength(bufferSeconds);
    return true;
}

function render() {
    var list = el('channels');
    if (!list) return;
    var filter = el('search').hidden ? '' : el('search').value.trim().toLowerCase();
    // the rebuilt list keeps the remote's focus on the same channel
    var focused = list.contains(document.activeElement) ? Number(document.activeElement.getAttribute('data-index')) : -1;
    list.innerHTML = '';
    channels.forEach(function (channel, index) {
        if (filter && channel.name.toLowerCase().indexOf(filter) < 0) return;
        var item = document.createElement('li');
        item.tabIndex = 0;
        item.textContent = channel.name + (channel.group ? ' (' + channel.group + ')' : '');
        item.className = (index === current ? 'current' : '') + (index === playing ? ' playing' : '');
        item.setAttribute('data-index', index);
        item.onclick = function () { playChannel(index); };
        list.appendChild(item);
        if (index === focused) item.focus();
    });
}

function togglePanel(id, open) {
    var panel = el(id);
    if (!panel) return;
    panel.hidden = open === undefined ? !panel.hidden : !open;
    if (!panel.hidden) (panel.querySelector('input') || panel).focus();
    render();
}

var actions = {
    next: function () { playChannel(current + 1 < channels.length ? current + 1 : 0); },
    previous: function () { playChannel(current > 0 ? current - 1 : channels.length - 1); },
    last: function () { if (previous >= 0) playChannel(previous); },
    pause: function () {
        paused = !paused;
        if (paused) m3uConnector.pauseVideo(); else m3uConnector.resumeVideo();
    },
    stop: function () { m3uConnector.stopVideo(); },
    back: function () { m3uConnector.stepBackward(); },
    forward: function () { m3uConnector.stepForward(); },
    subtitles: function () {
        subtitles = !subtitles;
        if (subtitles) m3uConnector.enableSubtitles(); else m3uConnector.disableSubtitles();
    },
    controls: function () { m3uConnector.showControls(); },
    cast: function () { m3uConnector.tvCast(); },
    list: function () { var first = el('channels') && el('channels').querySelector('li'); if (first) first.focus(); },
    settings: function () { togglePanel('settings'); },
    search: function () { togglePanel('search'); },
    exit: function () { m3uConnector.closeApp(); }
};

var KEYS = { 1001: 'search', 1002: 'subtitles', 1003: 'back', 1004: 'forward', 1005: 'controls', 1006: 'list',
    1007: 'settings', 1011: 'next', 1012: 'previous', 1015: 'pause', 1017: 'last' };

// Called by the app for the remote's keys; 999 (Home) goes on to the system and does nothing here.
function doKey(code) {
    var action = actions[KEYS[code]];
    if (action) action();
}

function hideControls() {
    m3uConnector.hideControls();
}

// Moves the remote's focus to the next (1) or previous (-1) visible control, wrapping around.
function moveFocus(step) {
    var focusable = Array.prototype.slice.call(document.querySelectorAll('li, button, input:not([type=file]), label[tabindex]'))
        .filter(function (node) { return node.offsetParent !== null; });
    var at = focusable.indexOf(document.activeElement);
    (focusable[at + step] || focusable[step > 0 ? 0 : focusable.length - 1]).focus();
}

// F2 is the app's Back: it closes an open panel, else the app.
function onKey(event) {
    var typing = document.activeElement.tagName === 'INPUT';
    if (event.key === 'F2') {
        if (!el('settings').hidden || !el('search').hidden) {
            togglePanel('settings', false);
            togglePanel('search', false);
        } else {
            m3uConnector.closeApp();
        }
    } else if (event.key === 'ArrowDown' || (event.key === 'ArrowRight' && !typing)) {
        moveFocus(1);
    } else if (event.key === 'ArrowUp' || (event.key === 'ArrowLeft' && !typing)) {
        moveFocus(-1);
    } else if (event.key === 'Enter' && !typing && document.activeElement.tagName !== 'BUTTON') {
        document.activeElement.click();
    } else {
        return;
    }
    event.preventDefault();
}

function start() {
    Array.prototype.forEach.call(document.querySelectorAll('[data-action]'), function (button) {
        button.onclick = function () { actions[button.getAttribute('data-action')](); };
    });
    el('playlist').onchange = function () {
        var file = this.files[0], reader = new FileReader();
        if (!file) return;
        reader.onload = function () { loadPlaylist(reader.result); };
        reader.readAsText(file);
        this.value = '';
    };
    el('search').oninput = render;
    el('settings').onsubmit = function (event) {
        event.preventDefault();
        if (applySettings(el('userAgent').value.trim(), el('bufferSeconds').value.trim())) togglePanel('settings', false);
    };
    document.addEventListener('keydown', onKey);
    m3uConnector.loadSuccess();
}

if (typeof document !== 'undefined') document.addEventListener('DOMContentLoaded', start);
if (typeof module !== 'undefined') {
    module.exports = { parseM3u: parseM3u, loadPlaylist: loadPlaylist, applySettings: applySettings, doKey: doKey };
}

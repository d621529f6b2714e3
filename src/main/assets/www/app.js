'use strict';
// The app page: everything native goes through window.TabStudioNative (MainActivity.NativeBridge).
const native = window.TabStudioNative;
const owner = 'local';
const $ = (id) => document.getElementById(id);
let song = null;
let tabRequest = null;
let incoming = null;
let widgetState = null;
let linksPrepared = false;
let accountRequests = 0;

function show(view) {
  document.documentElement.dataset.mobileView = view;
  $('listen').hidden = view !== 'listen';
  $('search').hidden = view !== 'search';
  document.querySelectorAll('nav button').forEach((b) => b.classList.toggle('active', b.dataset.view === view));
}

function applyTheme() {
  const choice = $('theme').value;
  const theme = choice === 'system' ? (native ? native.systemTheme() : 'dark') : choice;
  document.documentElement.classList.toggle('light', theme === 'light');
}

function showSong(next) {
  song = next;
  $('song').hidden = false;
  $('song-title').textContent = song.title;
  $('song-artist').textContent = song.artist;
  $('tab-status').textContent = '';
  const links = $('song-links');
  links.textContent = '';
  const query = encodeURIComponent(`${song.title} ${song.artist}`);
  const targets = [
    ['Apple Music', song.appleMusicUrl],
    ['YouTube', song.youtubeMusicUrl || `https://www.youtube.com/results?search_query=${query}`],
    ['Spotify', song.spotifyUrl || `https://open.spotify.com/search/${query}`],
  ];
  for (const [label, url] of targets) {
    if (!url) continue;
    const link = document.createElement('a');
    link.href = '#';
    link.textContent = label;
    link.addEventListener('click', (event) => {
      event.preventDefault();
      if (native) native.openMusicLink(url);
    });
    links.append(link);
  }
  if (native && !linksPrepared) {
    linksPrepared = true;
    native.prepareMusicLinks();
  }
}

// Recognition events arrive as JSON text.
window.TabStudioNativeRecognition = (text) => {
  const event = JSON.parse(text);
  if (event.status === 'level') {
    $('listen-level').value = event.audioLevel || 0;
    return;
  }
  const labels = { stopped: 'Stopped.', match: 'Found it.' };
  $('listen-status').textContent = event.message || labels[event.status] || event.status;
  if (event.status === 'match' && event.song) showSong(event.song);
};

window.TabStudioAccountResponse = (id, status, body) => {
  $('account-status').textContent = `${id}: HTTP ${status} ${body}`;
};

// Back closes an open panel first; otherwise the app decides.
window.TabStudioAndroidBack = () => {
  if (!$('song').hidden) {
    $('song').hidden = true;
    return true;
  }
  if (document.documentElement.dataset.mobileView !== 'listen') {
    show('listen');
    return true;
  }
  return false;
};

async function search(event) {
  event.preventDefault();
  const query = $('search-query').value.trim();
  $('search-status').textContent = 'Searching...';
  $('search-results').textContent = '';
  try {
    const response = await fetch(`/assets/www/search-metadata?q=${encodeURIComponent(query)}`);
    if (!response.ok) throw new Error(`HTTP ${response.status}`);
    const { results } = await response.json();
    $('search-status').textContent = results.length ? '' : 'No songs found.';
    for (const item of results) {
      const row = document.createElement('li');
      if (item.artworkUrl100) {
        const cover = document.createElement('img');
        cover.alt = '';
        cover.src = `/assets/www/search-preview?url=${encodeURIComponent(item.artworkUrl100)}`;
        row.append(cover);
      }
      row.append(`${item.trackName} - ${item.artistName}`);
      row.addEventListener('click', () => showSong({
        title: item.trackName, artist: item.artistName, appleMusicUrl: item.trackViewUrl || '',
      }));
      $('search-results').append(row);
    }
  } catch (error) {
    $('search-status').textContent = `Search failed (${error.message}).`;
  }
}

async function showIncoming() {
  const descriptor = native && JSON.parse(native.pendingGuitarProFile());
  if (!descriptor || (incoming && incoming.id === descriptor.id)) return;
  incoming = descriptor;
  $('incoming').hidden = false;
  $('incoming-name').textContent = descriptor.name;
  $('incoming-size').textContent = 'Reading...';
  const response = await fetch(descriptor.url);
  const bytes = await response.arrayBuffer();
  $('incoming-size').textContent = `${bytes.byteLength} bytes`;
}

function showWidgetResult() {
  const state = native && JSON.parse(native.widgetRequest());
  if (!state) return;
  widgetState = state;
  $('widget').hidden = false;
  $('widget-result').textContent = state.song ? `${state.song.title} - ${state.song.artist}` : (state.message || state.type);
  if (state.song) showSong(state.song);
}

function init() {
  document.querySelectorAll('nav button').forEach((b) => b.addEventListener('click', () => show(b.dataset.view)));
  $('theme').value = localStorage.getItem('theme') || 'system';
  $('theme').addEventListener('change', () => {
    localStorage.setItem('theme', $('theme').value);
    if (native) native.setTheme($('theme').value);
    applyTheme();
  });
  $('listen-start').addEventListener('click', () => native && native.startRecognition('microphone'));
  $('listen-stop').addEventListener('click', () => native && native.stopRecognition());
  $('search-form').addEventListener('submit', search);
  $('tab-find').addEventListener('click', () => {
    tabRequest = crypto.randomUUID();
    $('tab-cancel').hidden = false;
    if (!native.downloadTabAutomatically(song.title, song.artist, owner, tabRequest)) {
      $('tab-status').textContent = 'This song cannot be searched.';
    }
  });
  $('tab-cancel').addEventListener('click', () => {
    native.cancelAutomaticTabDownload(tabRequest);
    $('tab-cancel').hidden = true;
    $('tab-status').textContent = 'Cancelled.';
  });
  $('tab-choose').addEventListener('click', () => native.openTabDownloads(`${song.title} ${song.artist}`, owner));
  $('incoming-done').addEventListener('click', () => {
    native.consumeGuitarProFile(incoming.id);
    $('incoming').hidden = true;
  });
  $('widget-done').addEventListener('click', () => {
    native.completeWidgetRequest(widgetState.requestId, widgetState.type === 'match' ? widgetState.matchId : '', owner);
    $('widget').hidden = true;
  });
  $('account-check').addEventListener('click', () => {
    accountRequests += 1;
    native.accountRequest(`account-${accountRequests}`, '/api/auth/session', '{}');
  });
  window.addEventListener('songuno-tab-download-status', (event) => {
    if (event.detail.id !== tabRequest) return;
    $('tab-status').textContent = event.detail.message;
    if (event.detail.state === 'failed') $('tab-cancel').hidden = true;
  });
  window.addEventListener('songuno-file-available', () => {
    $('tab-cancel').hidden = true;
    showIncoming();
  });
  window.addEventListener('songuno-widget-open', showWidgetResult);
  window.addEventListener('songuno-system-theme', applyTheme);
  window.addEventListener('tabstudio-native-visibility', (event) => {
    if (!event.detail.active) $('listen-level').value = 0;
  });
  if (!native || !native.isAvailable()) $('listen-status').textContent = 'Open this page in the TabStudio app.';
  show('listen');
  applyTheme();
}

init();

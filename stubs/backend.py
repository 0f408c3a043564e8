#!/usr/bin/env python3
"""Stand-in for AlertAudioApp's backend, which can't be had here: one small HTTP server that answers
the app's three kinds of request from catalogue.json beside it.

  GET /api/audios/audio-by-sous-audio                  the active audios, each with its active sous-audios
  GET /api/audios/audios-sous-audio/desactives/full    the deactivated audios and sous-audios
  GET /storage/<path>                                  the WebM file behind a path that the active list names

A catalogue date is given as "jours", days before today. Usage: python3 stubs/backend.py [port]
"""
import datetime
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


def load():
    """The catalogue's audios with their dates and the server paths of their files."""
    with open(os.path.join(HERE, 'catalogue.json'), encoding='utf-8') as f:
        audios = json.load(f)['audios']
    today = datetime.date.today()
    for a in audios:
        a['date'] = (today - datetime.timedelta(days=a['jours'])).isoformat()
        a['fichier'] = f"audios/{a['date']}/audio_{a['langue_principale']}.webm"
        for s in a['sous_audios']:
            s['fichier'] = f"sous_audios/{a['date']}/{a['langue_principale']}/sous_audio_{s['langue_locale']}.webm"
    return audios


def stamp(a):
    return a['date'] + ' 08:00:00'


def sous_audio(a, s, desactive=False):
    item = {'id': s['id'], 'audio_principal_id': a['id'], 'langue_locale': s['langue_locale'],
            'couleur': s['couleur'], 'fichier_sous_audio': s['fichier']}
    if desactive:
        item.update(etat=s['etat'], created_at=stamp(a), updated_at=stamp(a))
    return item


def active(audios):
    return [{'id': a['id'], 'fichier_audio': a['fichier'], 'langue_principale': a['langue_principale'],
             'date_publication': a['date'], 'etat': a['etat'],
             'sous_audios': [sous_audio(a, s) for s in a['sous_audios'] if s['etat'] == 1]}
            for a in audios if a['etat'] == 1]


def desactives(audios):
    return {
        'audios_desactives': [
            {'id': a['id'], 'fichier_audio': a['fichier'], 'langue_principale': a['langue_principale'],
             'date_publication': a['date'], 'etat': a['etat'], 'created_at': stamp(a), 'updated_at': stamp(a),
             'sous_audios': [sous_audio(a, s, True) for s in a['sous_audios']]}
            for a in audios if a['etat'] == 0],
        'sous_audios_desactives': [sous_audio(a, s, True) for a in audios if a['etat'] == 1
                                   for s in a['sous_audios'] if s['etat'] == 0],
    }


def files(audios):
    """Storage path -> media file, for every file that the active list names."""
    served = {}
    for a in audios:
        if a['etat'] == 1:
            served[a['fichier']] = a['son']
            served.update((s['fichier'], s['son']) for s in a['sous_audios'] if s['etat'] == 1)
    return served


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        audios = load()
        path = self.path.split('?')[0].lstrip('/')
        if path == 'api/audios/audio-by-sous-audio':
            self.send(200, 'application/json', json.dumps({'success': True, 'data': active(audios)}).encode())
        elif path == 'api/audios/audios-sous-audio/desactives/full':
            self.send(200, 'application/json', json.dumps({'success': True, 'data': desactives(audios)}).encode())
        elif path.startswith('storage/') and path[len('storage/'):] in files(audios):
            with open(os.path.join(HERE, 'media', files(audios)[path[len('storage/'):]]), 'rb') as f:
                self.send(200, 'audio/webm', f.read())
        else:
            self.send(404, 'text/plain', b'not found')

    def send(self, code, kind, body):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print(f'backend stand-in on http://127.0.0.1:{port}/', flush=True)
    server.serve_forever()

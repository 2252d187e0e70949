#!/usr/bin/env python3
"""Stand-in for the reverse-geocoding web service that the app's address button asks (see README).

Answers GET <any path>?location=<lat>,<lng>&get_poi=1 with JSON in that service's shape: status 0 and
result.poi_count / result.pois, the points of interest of pois.json within 1 km of the location,
nearest first; status 348 when the latitude is out of range. Usage: geocoder.py PORT
"""
import json
import math
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

RADIUS_M = 1000
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'pois.json'), encoding='utf-8') as f:
    POIS = json.load(f)


def distance_m(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    h = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(h))


def answer(query):
    try:
        lat, lng = (float(v) for v in query['location'][0].split(','))
    except (KeyError, ValueError):
        return {'status': 310, 'message': '请求参数信息有误'}
    if not -90 <= lat <= 90:
        return {'status': 348, 'message': '参数错误：纬度超出范围'}
    pois = []
    for poi in POIS:
        d = distance_m(lat, lng, poi['lat'], poi['lng'])
        if d <= RADIUS_M:
            pois.append({'title': poi['title'], 'address': poi['address'], '_distance': round(d, 1),
                         'location': {'lat': poi['lat'], 'lng': poi['lng']}})
    pois.sort(key=lambda p: p['_distance'])
    return {'status': 0, 'message': 'query ok',
            'result': {'location': {'lat': lat, 'lng': lng}, 'poi_count': len(pois), 'pois': pois}}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        body = json.dumps(answer(parse_qs(urlparse(self.path).query)), ensure_ascii=False).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()

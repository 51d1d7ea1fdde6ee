"""Local stand-in for the MealLog app's three backends, for runs and tests on this machine.

It replaces, on ONE base URL (http://127.0.0.1:<port>):
  * the auth / REST / storage backend   -> /auth/v1/..., /rest/v1/..., /storage/v1/object/...
  * the nutrition-coach service         -> /api/config, /api/person, /api/interview[/answers],
                                           /api/recommend, /api/log, /api/group, /api/review
  * the assistant service               -> /api/chat

Start:   python3 stubs/server.py [--port N] [--verbose]
         Default port 8765; binds 127.0.0.1 only. `--port 0` picks a free port.
         Once listening it prints exactly one line `LISTENING <port>` to stdout (flushed),
         so a test harness can read the port. Request logs go to stderr only with --verbose.

Standard library only (ThreadingHTTPServer). All state lives in memory, in dicts guarded by
one lock, and is lost when the process exits. Errors are non-2xx replies with a JSON body whose
text carries the words the app's callers match ("already registered", "Password should be",
"Invalid login credentials", "not_friend", "meal_not_found"). /rest/v1, storage uploads and /api
need `Authorization: Bearer <access_token>` (401 otherwise).
"""
import argparse, base64, binascii, hashlib, json, re, secrets, sys, threading, time, uuid
from datetime import date, datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

LOCK = threading.RLock()
USERS = {}      # uid -> {id, email, handle, nickname, salt, pw, created_at}
EMAILS = {}     # email -> uid
TOKENS = {}     # access token -> uid
FRIENDS = {}    # (a, b) -> view level a grants b; both directions exist for a friendship
MEALS = {}      # meal id -> row as uploaded
COMMENTS = []   # {id, meal_id, from_id, kind, text, created_at}
OBJECTS = {}    # "bucket/path" -> (content type, bytes)
PERSONS = {}    # pid -> {name, profile}
LOGS = {}       # (pid, refId) -> stored analysis
VIS = ["PRIVATE", "VAGUE", "OPEN"]          # domain/model/Visibility.kt, most private first
KINDS = ["ROAST", "ENCOURAGE", "WATCH"]      # domain/model/CommentKind.kt
MAX_BODY = 40 * 1024 * 1024


class Fail(Exception):
    def __init__(self, status, body):
        super().__init__(str(body))
        self.status, self.body = status, body


def now_iso():
    return datetime.now(timezone.utc).isoformat(timespec="milliseconds").replace("+00:00", "Z")


# ------------------------------------------------------------------ food table (per 100 g)
# name: (matchedAs, group, kcal, protein, fat, carb, serving g, default cooking, tier, aliases)
FOODS = {
    "米饭": ("rice_cooked", "staple", 116, 2.6, 0.3, 25.9, 150, "蒸", "basic", ["米饭", "白饭", "饭"]),
    "全麦面包": ("bread_wholewheat", "staple", 246, 13.0, 3.4, 41.0, 60, "烤", "good", ["全麦面包", "面包", "吐司"]),
    "燕麦": ("oats_dry", "staple", 389, 16.9, 6.9, 66.0, 40, "煮", "good", ["燕麦", "麦片"]),
    "面条": ("noodles_cooked", "staple", 137, 4.5, 0.6, 28.0, 200, "煮", "basic", ["面条", "拉面", "面"]),
    "红薯": ("sweet_potato", "staple", 86, 1.6, 0.1, 20.1, 150, "蒸", "good", ["红薯", "地瓜"]),
    "鸡胸肉": ("chicken_breast", "protein", 165, 31.0, 3.6, 0.0, 120, "煮", "good", ["鸡胸肉", "鸡胸", "鸡肉"]),
    "鸡蛋": ("egg", "protein", 143, 12.6, 9.5, 0.7, 50, "煮", "good", ["鸡蛋", "蛋"]),
    "三文鱼": ("salmon", "protein", 208, 20.0, 13.0, 0.0, 100, "煎", "good", ["三文鱼", "鱼"]),
    "瘦牛肉": ("beef_lean", "protein", 158, 26.0, 6.0, 0.0, 100, "炒", "good", ["瘦牛肉", "牛肉", "牛排"]),
    "豆腐": ("tofu", "protein", 76, 8.0, 4.8, 1.9, 150, "炖", "good", ["豆腐"]),
    "炸鸡": ("fried_chicken", "protein", 260, 20.0, 15.5, 10.0, 150, "油炸", "limit", ["炸鸡", "鸡块", "鸡排"]),
    "西兰花": ("broccoli", "veg", 34, 2.8, 0.4, 7.0, 150, "炒", "good", ["西兰花", "花椰菜"]),
    "青菜": ("leafy_greens", "veg", 13, 1.5, 0.2, 2.2, 200, "炒", "good", ["青菜", "白菜", "菠菜", "蔬菜"]),
    "番茄": ("tomato", "veg", 18, 0.9, 0.2, 3.9, 150, "生", "good", ["番茄", "西红柿"]),
    "牛奶": ("milk", "dairy", 54, 3.0, 3.2, 3.4, 250, "生", "good", ["牛奶", "奶"]),
    "无糖酸奶": ("yogurt_plain", "dairy", 63, 5.3, 1.6, 7.0, 150, "生", "good", ["无糖酸奶", "酸奶"]),
    "苹果": ("apple", "fruit", 52, 0.3, 0.2, 13.8, 180, "生", "good", ["苹果"]),
    "香蕉": ("banana", "fruit", 89, 1.1, 0.3, 22.8, 120, "生", "good", ["香蕉"]),
}
MEAT = {"鸡胸肉", "三文鱼", "瘦牛肉", "炸鸡"}
GROUPS = [("protein", "优质蛋白"), ("staple", "主食"), ("veg", "蔬菜"), ("dairy", "奶类"), ("fruit", "水果")]
COOK_OIL = {"炒": 4.0, "煎": 5.0, "油炸": 0.0}   # extra fat g/100 g added by the cooking method
ALIASES = sorted(((a, n) for n, f in FOODS.items() for a in f[9]), key=lambda x: -len(x[0]))


def nutr(name, grams, cooking=None):
    """kcal/protein/fat/carb for grams of a table food, including cooking oil."""
    f = FOODS[name]
    oil = COOK_OIL.get(cooking or f[7], 0.0) * grams / 100
    k = f[2] * grams / 100 + oil * 9
    return {"kcal": k, "protein": f[3] * grams / 100, "fat": f[4] * grams / 100 + oil, "carb": f[5] * grams / 100}


def rng(v, spread=0.12):
    return [int(round(v * (1 - spread))), int(round(v * (1 + spread)))]


def find_foods(text):
    """Table foods named in free text, longest alias first, each at most once, in text order."""
    found, taken = [], [False] * len(text or "")
    for alias, name in ALIASES:
        for m in re.finditer(re.escape(alias), text or ""):
            if any(taken[m.start():m.end()]) or name in [n for _, n in found]:
                continue
            taken[m.start():m.end()] = [True] * (m.end() - m.start())
            found.append((m.start(), name))
    return [n for _, n in sorted(found)]


# ------------------------------------------------------------------ coach profile & targets
ACTIVITY = [("sedentary", "久坐", 1.2), ("light", "轻度活动", 1.375), ("moderate", "中度活动", 1.55),
            ("active", "高强度活动", 1.725), ("very_active", "体力劳动/运动员", 1.9)]
GOALS = [("lose", "减脂", -500), ("maintain", "维持体重", 0), ("gain", "增肌", 300)]
FIELDS = [
    {"key": "sex", "label": "性别", "type": "enum", "required": True,
     "options": [{"l": "男", "v": "male"}, {"l": "女", "v": "female"}]},
    {"key": "age", "label": "年龄", "type": "number", "required": True, "unit": "岁", "min": 12, "max": 100},
    {"key": "height_cm", "label": "身高", "type": "number", "required": True, "unit": "cm", "min": 120, "max": 230},
    {"key": "weight_kg", "label": "体重", "type": "number", "required": True, "unit": "kg", "min": 30, "max": 250},
    {"key": "activity", "label": "活动量", "type": "enum", "required": True,
     "options": [{"l": l, "v": v} for v, l, _ in ACTIVITY]},
    {"key": "goal", "label": "目标", "type": "enum", "required": True,
     "options": [{"l": l, "v": v} for v, l, _ in GOALS]},
    {"key": "snack", "label": "吃加餐", "type": "boolean", "required": False,
     "options": [{"l": "吃", "v": True}, {"l": "不吃", "v": False}]},
    {"key": "diet", "label": "饮食习惯", "type": "enum", "required": False,
     "options": [{"l": "不限", "v": "any"}, {"l": "素食", "v": "vegetarian"}]},
]
FIELD = {f["key"]: f for f in FIELDS}
QUESTIONS = {
    "sex": ("你的性别是？", "基础代谢按性别算法不同"),
    "age": ("你多大了？", "年龄影响基础代谢"),
    "height_cm": ("身高大概多少？", "算基础代谢要用身高"),
    "weight_kg": ("现在体重多少？", "热量和蛋白目标都按体重算"),
    "activity": ("平时活动量怎么样？", "决定每天总消耗（TDEE）"),
    "goal": ("这段时间的目标是？", "决定热量是减、保持还是加"),
    "snack": ("平时会吃加餐吗？", "决定一天的热量分几餐"),
    "diet": ("有饮食限制吗？", "推荐时避开不吃的食物"),
}
NUM_CHOICES = {"age": [18, 25, 30, 35, 40, 50, 60], "height_cm": list(range(150, 195, 5)),
               "weight_kg": list(range(45, 105, 5))}
MEAL_SPLIT = {True: [("breakfast", "早餐", .25), ("lunch", "午餐", .35), ("snack", "加餐", .10), ("dinner", "晚餐", .30)],
              False: [("breakfast", "早餐", .30), ("lunch", "午餐", .40), ("dinner", "晚餐", .30)]}
MEAL_LABEL = {"breakfast": "早餐", "lunch": "午餐", "snack": "加餐", "dinner": "晚餐", "late_night": "夜宵"}


def coerce(key, value):
    """Validate one profile value; returns the stored value or raises ValueError with a reason."""
    f = FIELD[key]
    if f["type"] == "number":
        if isinstance(value, bool):
            raise ValueError("不是数字")
        m = re.search(r"-?\d+(\.\d+)?", str(value))
        if not m:
            raise ValueError("不是数字")
        v = float(m.group())
        if not f["min"] <= v <= f["max"]:
            raise ValueError(f"{f['label']}需要在 {f['min']}–{f['max']} {f['unit']} 之间")
        return int(v) if v == int(v) else round(v, 1)
    if f["type"] == "boolean":
        s = str(value).strip().lower()
        if s in ("true", "1", "yes", "吃", "是"):
            return True
        if s in ("false", "0", "no", "不吃", "否"):
            return False
        raise ValueError("请选是或否")
    for o in f["options"]:
        if str(value).strip().lower() in (str(o["v"]).lower(), o["l"]):
            return o["v"]
    raise ValueError(f"{f['label']}只能选：" + "、".join(o["l"] for o in f["options"]))


def missing_of(profile):
    return [f["key"] for f in FIELDS if f["required"] and profile.get(f["key"]) is None]


def targets_of(profile):
    if missing_of(profile):
        return None
    p = profile
    w, h, a = p["weight_kg"], p["height_cm"], p["age"]
    bmr = 10 * w + 6.25 * h - 5 * a + (5 if p["sex"] == "male" else -161)
    act = next(x for x in ACTIVITY if x[0] == p["activity"])
    goal = next(x for x in GOALS if x[0] == p["goal"])
    tdee = bmr * act[2]
    kcal, floor = tdee + goal[2], (1500 if p["sex"] == "male" else 1200)
    floored = kcal < floor
    kcal = max(kcal, floor)
    protein = w * {"lose": 1.6, "maintain": 1.2, "gain": 1.6}[goal[0]]
    fat = kcal * (0.25 if goal[0] != "maintain" else 0.28) / 9
    carb = max(50.0, (kcal - protein * 4 - fat * 9) / 4)
    meals = [{"type": t, "label": l, "kcal": round(kcal * s), "protein": round(protein * s),
              "fat": round(fat * s), "CHO": round(carb * s)} for t, l, s in MEAL_SPLIT[p.get("snack", True) is not False]]
    return {"kcal": round(kcal), "protein": round(protein), "fat": round(fat), "CHO": round(carb),
            "bmr": round(bmr), "tdee": round(tdee), "meals": meals, "goalLabel": goal[1],
            "activityLabel": act[1], "floored": floored}


def meal_target(targets, meal_type):
    if not targets:
        return None
    by = {m["type"]: m for m in targets["meals"]}
    t = by.get(meal_type) or (by.get("snack") if meal_type == "late_night" else None)
    if t is None:   # snack / late night without a snack slot: a tenth of the day
        t = {k: round(targets[k] * 0.1) for k in ("kcal", "protein", "fat", "CHO")}
    return t


def person_of(pid):
    with LOCK:
        p = PERSONS.setdefault(pid, {"name": "", "profile": {}})
        name = p["name"] or USERS.get(pid, {}).get("nickname", "")
        prof = dict(p["profile"])
    core = {"id": pid, "name": name, "profile": prof, "targets": targets_of(prof), "missing": missing_of(prof)}
    return {"personId": pid, **{k: v for k, v in core.items() if k != "id"}, "person": core,
            "fields": FIELDS, "model": MODEL}


def interview_of(pid):
    with LOCK:
        prof = dict(PERSONS.setdefault(pid, {"name": "", "profile": {}})["profile"])
    miss = missing_of(prof)
    qs = []
    for key in miss[:3]:
        f, (q, why) = FIELD[key], QUESTIONS[key]
        opts = f.get("options") or [{"l": f"{v} {f['unit']}", "v": v} for v in NUM_CHOICES[key]]
        qs.append({"field": key, "fieldLabel": f["label"], "q": q, "why": why, "options": opts})
    return {"done": not miss, "questions": qs, "missing": miss}


MODEL = "local-rules-stub"


# ------------------------------------------------------------------ meal analysis
def item_of(name, grams, source, cooking=None):
    f = FOODS[name]
    cooking = cooking or f[7]
    n = nutr(name, grams, cooking)
    return {"name": name, "matchedAs": f[0], "cooking": cooking, "grams": rng(grams, 0.15),
            **{k: rng(v, 0.15) for k, v in n.items() if k != "carb"}, "CHO": rng(n["carb"], 0.15),
            "tier": f[8], "source": source, "_group": f[1], "_mid": n}


POOLS = {"breakfast": (["燕麦", "全麦面包", "鸡蛋", "牛奶", "无糖酸奶"], ["香蕉", "苹果", "番茄"]),
         "lunch": (["米饭", "面条", "鸡胸肉", "瘦牛肉", "炸鸡", "豆腐"], ["西兰花", "青菜", "番茄"]),
         "dinner": (["米饭", "红薯", "三文鱼", "豆腐", "瘦牛肉", "炸鸡"], ["青菜", "西兰花", "番茄"]),
         "snack": (["无糖酸奶", "香蕉", "苹果", "牛奶", "全麦面包"], ["苹果", "香蕉"])}
POOLS["late_night"] = (["面条", "炸鸡", "牛奶", "全麦面包"], ["番茄", "苹果"])


def recognise(images, meal_type, note):
    """Deterministic stand-in for photo recognition: foods named in the note are taken from the
    table; otherwise each photo's SHA-256 picks a main food and a side from the meal type's pool,
    and the photo's size and hash set the portion."""
    note = note or ""
    rest = note
    for alias, _ in ALIASES:      # portion / cooking words are read from the note minus food names
        rest = rest.replace(alias, " ")
    scale = 0.6 if re.search(r"少|半|一点|小份", rest) else 1.5 if re.search(r"多|大份|两份|撑", rest) else 1.0
    cooking = next((c for c in ("油炸", "炸", "炒", "煎", "蒸", "煮") if c in rest), None)
    cooking = "油炸" if cooking == "炸" else cooking
    items, unresolved, blobs = [], [], []
    for i, url in enumerate(images or []):
        try:
            raw = base64.b64decode(str(url).split(",", 1)[-1], validate=True)
            if not raw:
                raise ValueError
            blobs.append(raw)
        except (binascii.Error, ValueError):
            unresolved.append(f"第 {i + 1} 张图")
    named = find_foods(note)
    for name in named:
        items.append(item_of(name, FOODS[name][6] * scale, "table", cooking if FOODS[name][1] in ("protein", "veg") else None))
    if not named:
        mains, sides = POOLS.get(meal_type, POOLS["lunch"])
        for raw in blobs:
            d = hashlib.sha256(raw).digest()
            size_f = min(1.3, 0.8 + len(raw) / 400_000)      # bigger photo -> a bit more food
            for name, byte in ((mains[d[0] % len(mains)], d[2]), (sides[d[1] % len(sides)], d[3])):
                if name not in [it["name"] for it in items]:
                    items.append(item_of(name, FOODS[name][6] * scale * size_f * (0.75 + byte / 255 * 0.5), "model"))
    conf = "high" if named else ("medium" if len(blobs) > 1 else "low")
    return items, unresolved, conf


def totals(items):
    t = {k: sum(it["_mid"][k] for it in items) for k in ("kcal", "protein", "fat", "carb")}
    lo = {k: sum(it[k if k != "carb" else "CHO"][0] for it in items) for k in t}
    hi = {k: sum(it[k if k != "carb" else "CHO"][1] for it in items) for k in t}
    return t, {("CHO" if k == "carb" else k): [lo[k], hi[k]] for k in t}


def judge(items, mid, target, label_what):
    """compare + advice for a set of items against one meal target."""
    fried = [it["name"] for it in items if it["cooking"] == "油炸"]
    has_veg = any(it["_group"] == "veg" for it in items)
    tips, swaps, deltas = [], [], []
    if not target:
        verdict, vlabel, tone = "no_target", "档案未完善，先补齐才能对比目标", "ok"
    else:
        for key, lab, tk in (("kcal", "热量", "kcal"), ("protein", "蛋白质", "protein"), ("fat", "脂肪", "fat"), ("carb", "碳水", "CHO")):
            tv = target[tk] or 1
            pct = round(mid[key] / tv * 100)
            level = "low" if pct < 80 else "high" if pct > 120 else "ok"
            deltas.append({"key": key, "label": lab, "actual": round(mid[key]), "target": target[tk], "pct": pct, "level": level})
        kp = deltas[0]["pct"]
        verdict = "under" if kp < 80 else "over" if kp > 120 else "ok"
        vlabel = {"under": "吃少了", "over": "吃多了", "ok": "刚好"}[verdict]
        tone = "bad" if kp > 150 or (fried and kp > 120) else "warn" if verdict != "ok" or fried or deltas[1]["pct"] < 70 else "ok"
        if deltas[1]["pct"] < 80:
            need = target["protein"] - mid["protein"]
            tips.append(f"蛋白还差约 {round(need)} g，可以加 {round(need / 12.6 * 100 / 50)} 个鸡蛋或 {round(need / 8 * 100)} g 豆腐")
        if verdict == "over":
            stap = [it for it in items if it["_group"] == "staple"]
            extra = mid["kcal"] - target["kcal"]
            if stap:
                s = stap[0]
                g = min(s["grams"][1], extra / (FOODS[s["name"]][2] / 100))
                tips.append(f"{s['name']}少吃约 {round(g)} g，就能回到 {target['kcal']} kcal 左右")
            else:
                tips.append(f"比目标多了约 {round(extra)} kcal，下一餐清淡一点")
        if verdict == "under":
            tips.append(f"离这餐目标还差约 {round(target['kcal'] - mid['kcal'])} kcal，可以加一份主食或奶类")
    if fried:
        swaps.append({"from": fried[0], "to": "鸡胸肉（煮）", "why": "同样是鸡肉，不油炸脂肪少一大半"})
    if not has_veg:
        tips.append("这餐没看到蔬菜，加 150 g 西兰花或青菜")
    if any(it["name"] == "米饭" for it in items) and target and verdict == "over":
        swaps.append({"from": "米饭", "to": "红薯", "why": "同样重量热量更低、纤维更多"})
    summary = f"{label_what}约 {round(mid['kcal'])} kcal，蛋白 {round(mid['protein'])} g" + (
        f"，目标 {target['kcal']} kcal（{vlabel}）" if target else "")
    compare = {"verdict": verdict, "verdictLabel": vlabel, "tone": tone, "deltas": deltas}
    return compare, {"summary": summary, "tips": tips[:3], "swaps": swaps}, fried, has_veg


def analysis(pid, ref, meal_type, items, unresolved, conf, count, date_s):
    with LOCK:
        tg = targets_of(PERSONS.get(pid, {}).get("profile", {}))
    target = meal_target(tg, meal_type)
    mid, total = totals(items)
    label = MEAL_LABEL.get(meal_type, "这餐") + ("这几样" if count > 1 else "")
    compare, advice, fried, veg = judge(items, mid, target, label)
    out = {"refId": ref, "dish": items[0]["name"] if items else "", "confidence": conf, "total": total,
           "breakdown": [{k: v for k, v in it.items() if not k.startswith("_")} for it in items],
           "unresolved": unresolved, "verdict": compare["verdict"], "compare": compare, "advice": advice,
           "target": {k: target[k] for k in ("kcal", "protein", "fat", "CHO")} if target else None,
           "count": count, "createdAt": now_iso()}
    meta = {"pid": pid, "date": date_s, "mealType": meal_type, "mid": mid, "fried": bool(fried), "veg": veg,
            "target": target, "items": items}
    return out, meta


# ------------------------------------------------------------------ recommendations
COMBOS = {"breakfast": [["燕麦", "牛奶", "鸡蛋"], ["全麦面包", "鸡蛋", "番茄"]],
          "lunch": [["米饭", "鸡胸肉", "西兰花"], ["面条", "瘦牛肉", "青菜"]],
          "dinner": [["红薯", "三文鱼", "青菜"], ["米饭", "豆腐", "西兰花"]],
          "snack": [["无糖酸奶", "苹果"], ["香蕉", "牛奶"]]}


def size_combo(names, t):
    """Grams per food so the combo lands near the meal target: protein food sized for ~60 % of the
    protein target, vegetables at a serving, the staple (or, without one, everything) fills kcal;
    if the clamps still leave it >10 % off, all non-vegetable portions are scaled once more."""
    grams = {n: float(FOODS[n][6]) for n in names}
    prot = [n for n in names if FOODS[n][1] == "protein"]
    for n in prot:
        grams[n] = min(max(t["protein"] * 0.6 / FOODS[n][3] * 100, FOODS[n][6] * 0.5), FOODS[n][6] * 2.5)
    fill = [n for n in names if FOODS[n][1] == "staple"] or [n for n in names if FOODS[n][1] != "veg"]
    fixed = sum(nutr(n, grams[n])["kcal"] for n in names if n not in fill)
    fill_k = sum(nutr(n, grams[n])["kcal"] for n in fill) or 1
    f = max(0.4, min(2.5, (t["kcal"] - fixed) / fill_k))
    for n in fill:
        grams[n] *= f
    total = sum(nutr(n, g)["kcal"] for n, g in grams.items())
    g2 = max(0.6, min(1.8, t["kcal"] / total)) if abs(total - t["kcal"]) > t["kcal"] * 0.1 else 1.0
    return {n: int(round(g * (g2 if FOODS[n][1] != "veg" else 1) / 5) * 5) for n, g in grams.items()}


def recommend(pid):
    with LOCK:
        prof = dict(PERSONS.get(pid, {}).get("profile", {}))
        today_k = sum(m["mid"]["kcal"] for (p, _), m in LOGS.items() if p == pid and m["date"] == date.today().isoformat())
    tg, veg_only = targets_of(prof), prof.get("diet") == "vegetarian"
    ok = lambda n: FOODS[n][8] != "limit" and not (veg_only and n in MEAT)
    goal = prof.get("goal", "maintain")
    groups = []
    for key, label in GROUPS:
        names = [n for n, f in FOODS.items() if f[1] == key and ok(n)]
        sort = {"lose": lambda n: -FOODS[n][3] / FOODS[n][2], "gain": lambda n: -FOODS[n][2]}.get(goal, lambda n: 0)
        items = []
        for n in sorted(names, key=sort):
            f, s = FOODS[n], nutr(n, FOODS[n][6], "生")
            items.append({"name": n, "matchedAs": f[0], "note": f"每 100 kcal 含蛋白 {f[3] / f[2] * 100:.1f} g · 建议{f[7]}",
                          "grams": f[6], "serving": {"kcal": round(s["kcal"]), "protein": round(s["protein"], 1)},
                          "per100": {"kcal": f[2], "protein": f[3], "fat": f[4], "CHO": f[5]}})
        groups.append({"key": key, "label": label, "items": items})
    warnings, combos = [], []
    if not tg:
        warnings.append("档案还缺：" + "、".join(FIELD[k]["label"] for k in missing_of(prof)) + "，补齐后才能按目标配餐")
        return {"groups": groups, "combos": combos, "warnings": warnings}
    if tg["floored"]:
        warnings.append(f"按目标算出的热量低于安全下限，已按 {tg['kcal']} kcal 计")
    if today_k > tg["kcal"]:
        warnings.append(f"今天已记录约 {round(today_k)} kcal，超过全天目标 {tg['kcal']} kcal")
    for mt in tg["meals"]:
        for i, names in enumerate(COMBOS[mt["type"]]):
            names = [n if ok(n) else "豆腐" for n in names]
            grams = size_combo(names, mt)
            its = [{"name": n, "matchedAs": FOODS[n][0], "grams": g, "cooking": FOODS[n][7],
                    "kcal": rng(nutr(n, g)["kcal"], 0.1), "protein": rng(nutr(n, g)["protein"], 0.1)} for n, g in grams.items()]
            k = sum(nutr(n, g)["kcal"] for n, g in grams.items())
            p = sum(nutr(n, g)["protein"] for n, g in grams.items())
            delta = round(k - mt["kcal"])
            tag = "贴合目标" if abs(delta) <= mt["kcal"] * 0.1 else ("偏多" if delta > 0 else "偏少")
            combos.append({"id": f"{mt['type']}-{i + 1}", "meal": mt["type"], "mealLabel": mt["label"],
                           "title": " + ".join(grams), "tag": tag, "target": mt["kcal"], "delta": delta,
                           "items": its, "total": {"kcal": rng(k, 0.1), "protein": rng(p, 0.1)}})
            if abs(delta) > mt["kcal"] * 0.15:
                warnings.append(f"{mt['label']}「{' + '.join(grams)}」离目标差 {delta:+d} kcal，份量到上下限了")
        if mt["protein"] > 45:
            warnings.append(f"{mt['label']}蛋白目标 {mt['protein']} g 偏高，建议分一部分到加餐")
    return {"groups": groups, "combos": combos, "warnings": warnings}


# ------------------------------------------------------------------ review
def review(pid, days):
    days = max(1, min(int(days), 365))
    today = date.today()
    span = [(today - timedelta(days=days - 1 - i)).isoformat() for i in range(days)]
    with LOCK:
        tg = targets_of(PERSONS.get(pid, {}).get("profile", {}))
        logs = [m for (p, _), m in LOGS.items() if p == pid and m["date"] in span]
    per = {d: {"date": d, "kcal": 0.0, "meals": 0, "protein": 0.0} for d in span}
    low_p = high_f = low_v = fried = 0
    for m in logs:
        d = per[m["date"]]
        d["kcal"] += m["mid"]["kcal"]; d["protein"] += m["mid"]["protein"]; d["meals"] += 1
        t = m["target"]
        low_p += m["mid"]["protein"] < (t["protein"] * 0.7 if t else 15)
        high_f += m["mid"]["fat"] > (t["fat"] * 1.3 if t else m["mid"]["kcal"] * 0.4 / 9)
        low_v += not m["veg"]
        fried += m["fried"]
    logged = [d for d in per.values() if d["meals"]]
    n = len(logs)
    avg_k = round(sum(d["kcal"] for d in logged) / len(logged)) if logged else 0
    avg_p = round(sum(d["protein"] for d in logged) / len(logged)) if logged else 0
    on = sum(1 for d in logged if tg and 0.85 <= d["kcal"] / tg["kcal"] <= 1.15)
    rate = round(on / len(logged) * 100) if logged and tg else 0
    pos, iss = [], []
    if len(logged) >= days * 0.7:
        pos.append(f"{days} 天里有 {len(logged)} 天在记录，坚持得不错")
    if tg and logged and avg_p >= tg["protein"] * 0.9:
        pos.append(f"日均蛋白 {avg_p} g，基本够量")
    if tg and rate >= 60:
        pos.append(f"{rate}% 的记录日热量在目标附近")
    if tg and logged and avg_k > tg["kcal"] * 1.15:
        iss.append(f"日均 {avg_k} kcal，比目标多 {avg_k - tg['kcal']} kcal")
    if tg and logged and avg_k < tg["kcal"] * 0.75:
        iss.append(f"日均 {avg_k} kcal，明显低于目标 {tg['kcal']} kcal（也可能是有餐没记）")
    for cnt, txt in ((low_p, "餐蛋白不足"), (high_f, "餐脂肪偏高"), (low_v, "餐没有蔬菜"), (fried, "餐有油炸")):
        if cnt:
            iss.append(f"{cnt} {txt}")
    worst = max(((low_p, "每餐先保证一掌心的蛋白：鸡蛋、豆腐、鸡胸都行"), (low_v, "每餐加一拳头蔬菜"),
                 (fried, "油炸换成蒸煮，一周先减少一次"), (high_f, "少油少酱，脂肪自然下来")), key=lambda x: x[0])
    nxt = worst[1] if worst[0] else ("保持现在的节奏" if n else "先连续记 3 天，拍照就行")
    head = ("最近还没有分析过的餐" if not n else
            f"{days} 天记了 {n} 餐，日均 {avg_k} kcal" + (f"，目标 {tg['kcal']}" if tg else "（档案未完善，没有目标可比）"))
    return {"days": days, "empty": n == 0, "meals": n, "loggedDays": len(logged), "avgDayKcal": avg_k,
            "targetKcal": tg["kcal"] if tg else 0, "avgDayProtein": avg_p, "targetProtein": tg["protein"] if tg else 0,
            "onTrackRate": rate, "lowProteinMeals": low_p, "highFatMeals": high_f, "lowVegMeals": low_v,
            "friedMeals": fried, "perDay": [{**d, "kcal": round(d["kcal"]), "protein": round(d["protein"])} for d in per.values()],
            "narrative": {"headline": head, "positive": pos, "issues": iss, "nextAction": nxt},
            "message": None if n else f"最近 {days} 天还没有让教练分析过的餐，拍一餐试试"}


# ------------------------------------------------------------------ assistant
GRAMS_RE = re.compile(r"(\d+(?:\.\d+)?)\s*(?:g|克)")


def chat(q, ctx, history):
    t0 = time.time()
    ctx = ctx if isinstance(ctx, dict) else {}
    tg = ctx.get("targets") if isinstance(ctx.get("targets"), dict) else None
    tg = tg if tg and (tg.get("kcal") or 0) > 0 else None   # all zero = the app's targets not ready yet
    today = ctx.get("today") if isinstance(ctx.get("today"), dict) else {}
    recent = [d for d in ctx.get("recent") or [] if isinstance(d, dict)]
    lo, hi = int(today.get("kcalLow") or 0), int(today.get("kcalHigh") or 0)
    pending = int(today.get("mealsWithoutNutrition") or 0)
    name = ctx.get("nickname") or "你"
    foods = find_foods(q)
    if not foods and history and re.search(r"那|呢|这个", q):   # follow-up: reuse foods of the last question
        foods = find_foods(str(history[-1].get("q", "")) if isinstance(history[-1], dict) else "")
    tips, items = [], []
    if pending:
        tips.append(f"今天还有 {pending} 餐没算热量，算完这些数字会更准")
    if foods and not re.search(r"还能|剩|今天吃了", q):
        m = GRAMS_RE.search(q)
        for f in foods:
            g = float(m.group(1)) if m and len(foods) == 1 else FOODS[f][6]
            n = nutr(f, g, "生")
            items.append({"label": f"{f} {round(g)} g", "kcalLow": rng(n["kcal"], .08)[0], "kcalHigh": rng(n["kcal"], .08)[1], "source": "table"})
        kind, head = "food", "、".join(i["label"] for i in items) + f" 约 {sum(i['kcalLow'] for i in items)}–{sum(i['kcalHigh'] for i in items)} kcal"
        body = "按食物表估算（生重/熟重按常见做法）。" + (
            f"今天已吃 {lo}–{hi} kcal，加上这些约 {lo + sum(i['kcalLow'] for i in items)}–{hi + sum(i['kcalHigh'] for i in items)} kcal，全天目标 {tg['kcal']} kcal。" if tg else "")
    elif re.search(r"还能|剩|吃什么|晚饭|晚餐|下一餐|加餐", q):
        kind = "budget"
        if not tg:
            head, body = "还没有热量目标", "先在教练页把档案补齐，我才能算你今天还剩多少。"
        else:
            left_lo, left_hi = tg["kcal"] - hi, tg["kcal"] - lo
            if left_hi <= 0:
                head, body = "今天的热量已经到顶了", f"{name}今天已吃 {lo}–{hi} kcal，目标 {tg['kcal']} kcal。再饿就选蔬菜或无糖酸奶。"
                for f in ("青菜", "无糖酸奶"):
                    k = nutr(f, FOODS[f][6], "生")["kcal"]
                    items.append({"label": f"{f} {FOODS[f][6]} g", "kcalLow": round(k * .92), "kcalHigh": round(k * 1.08), "source": "table"})
            else:
                budget = (max(left_lo, 0) + left_hi) / 2
                head = f"今天还能吃约 {max(left_lo, 0)}–{left_hi} kcal"
                combo = ["米饭", "鸡胸肉", "西兰花"] if budget > 450 else ["豆腐", "青菜"] if budget > 150 else ["苹果"]
                grams = size_combo(combo, {"kcal": budget, "protein": tg["protein"] * budget / tg["kcal"]})
                for f, g in grams.items():
                    k = nutr(f, g)["kcal"]
                    items.append({"label": f"{f} {g} g", "kcalLow": round(k * .9), "kcalHigh": round(k * 1.1), "source": "table"})
                body = f"目标 {tg['kcal']} kcal，已吃 {lo}–{hi} kcal。可以这样搭：" + " + ".join(i["label"] for i in items) + "。"
    elif re.search(r"最近|这几天|这周|一周|趋势", q):
        kind = "trend"
        days = [d for d in recent if d.get("mealsCount")]
        avg = round(sum((d.get("kcalLow", 0) + d.get("kcalHigh", 0)) / 2 for d in days) / len(days)) if days else 0
        for d in recent:
            items.append({"label": f"{d.get('date', '')}（{d.get('mealsCount', 0)} 餐）", "kcalLow": int(d.get("kcalLow") or 0),
                          "kcalHigh": int(d.get("kcalHigh") or 0), "source": "model"})
        head = f"最近 {len(recent)} 天有 {len(days)} 天有记录" + (f"，日均约 {avg} kcal" if days else "")
        body = (f"和目标 {tg['kcal']} kcal 比{'偏多' if avg > tg['kcal'] * 1.1 else '偏少' if avg < tg['kcal'] * 0.8 else '差不多'}。" if tg and days
                else "记录还太少，先多记几天再看趋势。")
    else:
        kind = "today" if re.search(r"今天|吃了|总结|怎么样", q) else "other"
        meals = [m for m in today.get("meals") or [] if isinstance(m, dict)]
        for m in meals:
            label = f"{m.get('type', '')} {m.get('time', '')} " + ("、".join(str(x) for x in m.get("items") or []) or "未识别")
            if m.get("kcalLow") is not None:
                items.append({"label": label.strip(), "kcalLow": int(m["kcalLow"]), "kcalHigh": int(m.get("kcalHigh") or m["kcalLow"]), "source": "model"})
        cnt = int(today.get("mealsCount") or len(meals))
        head = f"{name}今天记了 {cnt} 餐，约 {lo}–{hi} kcal" if cnt else "今天还没有记录"
        body = (f"全天目标 {tg['kcal']} kcal，" + ("已经超了，后面清淡些。" if lo > tg["kcal"] else f"还剩约 {max(tg['kcal'] - hi, 0)}–{tg['kcal'] - lo} kcal。")
                if tg else "还没有热量目标，去教练页补齐档案后能对比。")
        if kind == "other":
            body = f"关于「{q[:40]}」：我只能根据你的记录和食物表回答。" + body + " 可以问我某样食物的热量、今天还能吃多少、最近几天的趋势。"
    if tg and lo > tg["kcal"] and kind != "budget":
        tips.append("今天已经超过目标，下一餐多蔬菜少主食")
    if not tips:
        tips.append("每餐拍一张照片，估算会更稳定")
    return {"kind": kind, "headline": head, "body": body, "items": items, "tips": tips[:2],
            "elapsedMs": int((time.time() - t0) * 1000)}


# ------------------------------------------------------------------ HTTP plumbing
def session_of(uid):
    u = USERS[uid]
    tok = secrets.token_urlsafe(32)
    TOKENS[tok] = uid
    return {"access_token": tok, "token_type": "bearer", "expires_in": 3600 * 24 * 30,
            "refresh_token": secrets.token_urlsafe(24),
            "user": {"id": uid, "email": u["email"], "created_at": u["created_at"],
                     "user_metadata": {"handle": u["handle"], "nickname": u["nickname"]}}}


def pw_hash(salt, pw):
    return hashlib.pbkdf2_hmac("sha256", pw.encode(), salt, 100_000).hex()


def rest_err(status, message): return Fail(status, {"code": "P0001", "message": message, "details": None, "hint": None})
def api_err(status, message): return Fail(status, {"ok": False, "error": message})


class Handler(BaseHTTPRequestHandler):
    server_version = "MealLogStub/1"
    verbose = False

    def log_message(self, fmt, *args):
        if self.verbose:
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    # -- io
    def raw_body(self):
        if hasattr(self, "_raw"):
            return self._raw
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
                if len(out) > MAX_BODY:
                    raise Fail(413, {"message": "body too large"})
        n = int(self.headers.get("Content-Length") or 0)
        if n > MAX_BODY:
            raise Fail(413, {"message": "body too large"})
        return self.rfile.read(n) if n else b""

    def json_body(self, allow_list=False):
        raw = self.raw_body()
        try:
            b = json.loads(raw) if raw.strip() else {}
        except ValueError:
            b = None
        if not isinstance(b, dict) and not (allow_list and isinstance(b, list)):
            raise Fail(400, {"code": "PGRST102", "message": "body must be a JSON object", "ok": False, "error": "body must be a JSON object"})
        return b

    def send(self, status, payload=None, ctype="application/json; charset=utf-8"):
        data = payload if isinstance(payload, bytes) else (b"" if payload is None else json.dumps(payload, ensure_ascii=False).encode())
        self.send_response(status)
        if status != 204:
            self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if data:
            self.wfile.write(data)

    def caller(self):
        auth = self.headers.get("Authorization", "")
        tok = auth[7:].strip() if auth.lower().startswith("bearer ") else ""
        with LOCK:
            uid = TOKENS.get(tok)
        if not uid:
            raise Fail(401, {"code": "401", "message": "Invalid or missing token: log in and send Authorization: Bearer <access_token>"})
        return uid

    def do_GET(self): self.route("GET")
    def do_POST(self): self.route("POST")
    def do_PUT(self): self.route("PUT")
    def do_DELETE(self): self.route("DELETE")

    def route(self, method):
        url = urlsplit(self.path)
        path, qs = url.path.rstrip("/") or "/", {k: v[-1] for k, v in parse_qs(url.query).items()}
        try:
            self._raw = self.raw_body()   # read up front so an early error never leaves a body unread
            for m, pattern, fn in ROUTES:
                hit = re.fullmatch(pattern, path)
                if hit and m == method:
                    return fn(self, qs, *hit.groups())
            raise Fail(404, {"message": f"no such endpoint: {method} {path}"})
        except Fail as e:
            self.send(e.status, e.body)
        except Exception as e:   # keep serving; report the bug in the reply
            self.send(500, {"message": f"stub error: {type(e).__name__}: {e}", "ok": False, "error": str(e)})

    # -- auth
    def signup(self, qs):
        b = self.json_body()
        email, pw = str(b.get("email") or "").strip().lower(), str(b.get("password") or "")
        meta = b.get("data") if isinstance(b.get("data"), dict) else {}
        if not re.fullmatch(r"[^@\s]+@[^@\s]+", email):
            raise Fail(400, {"code": 400, "error_code": "validation_failed", "msg": "Unable to validate email address: invalid format"})
        if len(pw) < 6:
            raise Fail(422, {"code": 422, "error_code": "weak_password", "msg": "Password should be at least 6 characters."})
        handle = str(meta.get("handle") or email.split("@")[0]).strip().lower()
        with LOCK:
            if email in EMAILS or any(u["handle"] == handle for u in USERS.values()):
                raise Fail(422, {"code": 422, "error_code": "user_already_exists", "msg": "User already registered"})
            uid, salt = str(uuid.uuid4()), secrets.token_bytes(16)
            USERS[uid] = {"id": uid, "email": email, "handle": handle, "salt": salt, "pw": pw_hash(salt, pw),
                          "nickname": str(meta.get("nickname") or "").strip() or handle, "created_at": now_iso()}
            EMAILS[email] = uid
            sess = session_of(uid)
        self.send(200, sess)

    def token(self, qs):
        if qs.get("grant_type") != "password":
            raise Fail(400, {"error": "unsupported_grant_type", "error_description": "only grant_type=password is supported"})
        b = self.json_body()
        email, pw = str(b.get("email") or "").strip().lower(), str(b.get("password") or "")
        with LOCK:
            u = USERS.get(EMAILS.get(email, ""))
            if not u or not secrets.compare_digest(u["pw"], pw_hash(u["salt"], pw)):
                raise Fail(400, {"code": 400, "error_code": "invalid_credentials", "msg": "Invalid login credentials"})
            sess = session_of(u["id"])
        self.send(200, sess)

    # -- rest
    def rpc(self, qs, name):
        me, b = self.caller(), self.json_body()
        fn = RPCS.get(name)
        if not fn:
            raise Fail(404, {"code": "PGRST202", "message": f"Could not find the function public.{name}"})
        with LOCK:
            out = fn(me, b)
        self.send(200, out)

    def upsert_meals(self, qs):
        me, b = self.caller(), self.json_body(allow_list=True)
        prefer = self.headers.get("Prefer", "")
        rows = b if isinstance(b, list) else [b]
        with LOCK:
            for r in rows:
                if not isinstance(r, dict) or not r.get("id"):
                    raise rest_err(400, "meal row needs an id")
                if str(r.get("user_id", me)) != me:
                    raise rest_err(403, "new row violates row-level security policy: user_id must be the caller")
                if r.get("visibility") not in VIS:
                    raise rest_err(400, f"invalid visibility: {r.get('visibility')!r}, expected one of {VIS}")
                old = MEALS.get(r["id"])
                if old and old["user_id"] != me:
                    raise rest_err(403, "new row violates row-level security policy: meal belongs to another user")
                if old and "merge-duplicates" not in prefer:
                    raise Fail(409, {"code": "23505", "message": "duplicate key value violates unique constraint \"meals_pkey\""})
            saved = []
            for r in rows:
                MEALS[r["id"]] = {**MEALS.get(r["id"], {}), **r, "user_id": me}
                saved.append(MEALS[r["id"]])
        if "return=representation" in prefer:
            self.send(201, saved)
        else:
            self.send(201)

    def delete_meals(self, qs):
        me = self.caller()
        f = qs.get("id", "")
        if not f.startswith("eq."):
            raise rest_err(400, "DELETE needs the filter id=eq.<meal id>")
        mid = f[3:]
        with LOCK:
            m = MEALS.get(mid)
            if m and m["user_id"] != me:
                raise rest_err(403, "not_owner: only the owner can delete this meal")
            if m:
                del MEALS[mid]
                COMMENTS[:] = [c for c in COMMENTS if c["meal_id"] != mid]
        self.send(204)

    # -- storage
    def upload(self, qs, obj):
        me, data = self.caller(), self.raw_body()
        obj = unquote(obj)
        parts = obj.split("/")
        if len(parts) < 3 or parts[1] != me or ".." in parts:
            raise Fail(403, {"statusCode": "403", "error": "Unauthorized",
                             "message": "objects must be uploaded under <bucket>/<your user id>/..."})
        ctype = self.headers.get("Content-Type") or "application/octet-stream"
        with LOCK:
            OBJECTS[obj] = (ctype, data)
        self.send(200, {"Key": obj, "Id": hashlib.sha1(obj.encode()).hexdigest(), "size": len(data)})

    def public(self, qs, obj):
        with LOCK:
            hit = OBJECTS.get(unquote(obj))
        if not hit:
            raise Fail(404, {"statusCode": "404", "error": "not_found", "message": "Object not found"})
        self.send(200, hit[1], hit[0])

    # -- coach
    def pid(self, me, pid):
        pid = str(pid or me)
        if pid != me:
            raise api_err(403, "pid 不是当前登录的账号")
        return pid

    def api_config(self, qs):
        self.caller()
        self.send(200, {"fields": FIELDS, "model": MODEL})

    def get_person(self, qs):
        self.send(200, person_of(self.pid(self.caller(), qs.get("pid"))))

    def put_person(self, qs):
        me, b = self.caller(), self.json_body()
        pid = self.pid(me, b.get("pid"))
        prof = b.get("profile")
        new, errs = {}, []
        if prof is not None:
            if not isinstance(prof, dict):
                raise api_err(400, "profile 必须是 JSON 对象")
            for k, v in prof.items():
                if k in FIELD and v not in (None, ""):
                    try:
                        new[k] = coerce(k, v)
                    except ValueError as e:
                        errs.append(str(e))
            if errs:
                raise api_err(400, "；".join(errs))
        with LOCK:
            p = PERSONS.setdefault(pid, {"name": "", "profile": {}})
            if b.get("name"):
                p["name"] = str(b["name"]).strip()
            if prof is not None:
                p["profile"] = new
        self.send(200, person_of(pid))

    def api_interview(self, qs):
        me, b = self.caller(), self.json_body()
        self.send(200, interview_of(self.pid(me, b.get("pid"))))

    def api_answers(self, qs):
        me, b = self.caller(), self.json_body()
        pid = self.pid(me, b.get("pid"))
        saved, rejected = [], []
        for a in b.get("answers") or []:
            key = a.get("field") if isinstance(a, dict) else None
            if key not in FIELD:
                rejected.append({"field": str(key), "reason": "没有这个字段"})
                continue
            try:
                v = coerce(key, a.get("value"))
            except ValueError as e:
                rejected.append({"field": key, "reason": str(e)})
                continue
            with LOCK:
                PERSONS.setdefault(pid, {"name": "", "profile": {}})["profile"][key] = v
            saved.append(key)
        turn = interview_of(pid)
        self.send(200, {"ok": True, "saved": saved, "rejected": rejected, "done": turn["done"],
                        "next": None if turn["done"] else turn, "targets": person_of(pid)["targets"]})

    def api_recommend(self, qs):
        self.send(200, recommend(self.pid(self.caller(), qs.get("pid"))))

    def api_log(self, qs):
        me, b = self.caller(), self.json_body()
        pid, ref = self.pid(me, b.get("pid")), str(b.get("refId") or "")
        if not ref:
            raise api_err(400, "缺少 refId")
        mt = str(b.get("mealType") or "lunch")
        day = str(b.get("date") or str(b.get("at") or "")[:10] or date.today().isoformat())
        items, unresolved, conf = recognise(b.get("images"), mt, b.get("note"))
        if not items:
            self.send(200, {"ok": False, "error": "没认出这一餐：照片读不出来，备注里也没有认识的食物", "unresolved": unresolved})
            return
        out, meta = analysis(pid, ref, mt, items, unresolved, conf, 1, day)
        with LOCK:
            LOGS[(pid, ref)] = {**meta, "at": b.get("at"), "log": out}
        self.send(200, {"ok": True, "log": out})

    def api_forget(self, qs):
        me = self.caller()
        pid, ref = self.pid(me, qs.get("pid")), qs.get("refId", "")
        with LOCK:
            gone = LOGS.pop((pid, ref), None) is not None
        self.send(200, {"ok": True, "deleted": gone, "refId": ref})

    def api_group(self, qs):
        me, b = self.caller(), self.json_body()
        pid, mt = self.pid(me, b.get("pid")), str(b.get("mealType") or "lunch")
        refs = [str(r) for r in b.get("refIds") or []]
        with LOCK:
            found = [LOGS[(pid, r)] for r in refs if (pid, r) in LOGS]
        if not found:
            self.send(200, {"ok": False, "error": "这几餐都还没有分析结果，先逐餐分析"})
            return
        items = [it for m in found for it in m["items"]]
        missing = [f"有 {len(refs) - len(found)} 餐还没分析"] if len(found) < len(refs) else []
        conf = min((m["log"]["confidence"] for m in found), key=["low", "medium", "high"].index)
        out, _ = analysis(pid, f"group:{b.get('date')}:{mt}", mt, items, missing, conf, len(refs), str(b.get("date") or ""))
        self.send(200, {"ok": True, "group": out})

    def api_review(self, qs):
        me, b = self.caller(), self.json_body()
        try:
            days = int(b.get("days") or 7)
        except (TypeError, ValueError):
            raise api_err(400, "days 必须是整数")
        self.send(200, review(self.pid(me, b.get("pid")), days))

    def api_chat(self, qs):
        self.caller()
        b = self.json_body()
        q = str(b.get("question") or "").strip()
        if not q:
            raise api_err(400, "问题是空的")
        hist = b.get("history") if isinstance(b.get("history"), list) else []
        self.send(200, chat(q[:200], b.get("context"), hist))


# ------------------------------------------------------------------ RPCs (called with LOCK held)
def pub(u):
    return {"id": u["id"], "handle": u["handle"], "nickname": u["nickname"]}


def rpc_search(me, b):
    q = str(b.get("p_q") or "").strip().removeprefix("@").lower()
    if not q:
        return []
    hits = [u for u in USERS.values() if u["id"] != me and (q in u["handle"] or q in u["nickname"].lower())]
    return [pub(u) for u in sorted(hits, key=lambda u: (u["handle"] != q, not u["handle"].startswith(q), u["handle"]))[:20]]


def rpc_add_friend(me, b):
    h, lvl = str(b.get("p_handle") or "").strip().lower(), str(b.get("p_view_level") or "VAGUE")
    if lvl not in VIS:
        raise rest_err(400, f"invalid view level {lvl!r}, expected one of {VIS}")
    other = next((u for u in USERS.values() if u["handle"] == h), None)
    if not other:
        raise rest_err(404, "user_not_found: no user with this handle")
    if other["id"] == me:
        raise rest_err(400, "cannot_add_self")
    FRIENDS[(me, other["id"])] = lvl                     # what I let them see
    FRIENDS.setdefault((other["id"], me), lvl)           # mutual: they see me too
    return {"ok": True, "friend": {**pub(other), "view_level": lvl}}


def rpc_my_friends(me, b):
    return [{**pub(USERS[o]), "view_level": lvl} for (a, o), lvl in FRIENDS.items() if a == me]


def rpc_feed(me, b):
    day, out = str(b.get("p_date") or ""), []
    for m in MEALS.values():
        grant = FRIENDS.get((m["user_id"], me))
        if grant is None or m.get("local_date") != day:
            continue
        level = min(VIS.index(m.get("visibility", "PRIVATE")), VIS.index(grant))
        if level == 0:
            continue
        clear = level == 2 and bool(m.get("thumb_url"))
        u = USERS[m["user_id"]]
        out.append({"meal_id": m["id"], "user_id": u["id"], "handle": u["handle"], "nickname": u["nickname"],
                    "type": m.get("type"), "eaten_at": m.get("eaten_at"), "local_date": day, "mood": m.get("mood"),
                    "visibility": VIS[level], "photo_url": m.get("thumb_url") if clear else m.get("blur_url"), "clear": clear})
    return sorted(out, key=lambda r: -(r["eaten_at"] or 0))


def rpc_post_comment(me, b):
    m = MEALS.get(str(b.get("p_meal_id") or ""))
    if not m or (m["user_id"] != me and m.get("visibility") == "PRIVATE"):
        raise rest_err(404, "meal_not_found")
    if (m["user_id"], me) not in FRIENDS:
        raise rest_err(403, "not_friend")
    kind = str(b.get("p_kind") or "")
    if kind not in KINDS:
        raise rest_err(400, f"invalid kind {kind!r}, expected one of {KINDS}")
    c = {"id": str(uuid.uuid4()), "meal_id": m["id"], "from_id": me, "kind": kind,
         "text": str(b.get("p_text") or "").strip()[:500], "created_at": now_iso()}
    COMMENTS.append(c)
    return {k: v for k, v in c.items() if k != "from_id"}


def rpc_received(me, b):
    day = str(b.get("p_date") or "")
    out = []
    for c in COMMENTS:
        m = MEALS.get(c["meal_id"])
        if m and m["user_id"] == me and m.get("local_date") == day:
            u = USERS[c["from_id"]]
            out.append({"id": c["id"], "meal_id": c["meal_id"], "from_handle": u["handle"],
                        "from_nickname": u["nickname"], "kind": c["kind"], "text": c["text"], "created_at": c["created_at"]})
    return sorted(out, key=lambda c: c["created_at"], reverse=True)


RPCS = {"search_users": rpc_search, "add_friend_by_handle": rpc_add_friend, "my_friends": rpc_my_friends,
        "feed": rpc_feed, "post_comment": rpc_post_comment, "received_comments": rpc_received}
H = Handler
ROUTES = [
    ("POST", r"/auth/v1/signup", H.signup), ("POST", r"/auth/v1/token", H.token),
    ("POST", r"/rest/v1/rpc/([a-z_]+)", H.rpc),
    ("POST", r"/rest/v1/meals", H.upsert_meals), ("DELETE", r"/rest/v1/meals", H.delete_meals),
    ("GET", r"/storage/v1/object/public/(.+)", H.public), ("POST", r"/storage/v1/object/(.+)", H.upload),
    ("GET", r"/api/config", H.api_config), ("GET", r"/api/person", H.get_person), ("PUT", r"/api/person", H.put_person),
    ("POST", r"/api/interview", H.api_interview), ("POST", r"/api/interview/answers", H.api_answers),
    ("GET", r"/api/recommend", H.api_recommend), ("POST", r"/api/log", H.api_log), ("DELETE", r"/api/log", H.api_forget),
    ("POST", r"/api/group", H.api_group), ("POST", r"/api/review", H.api_review), ("POST", r"/api/chat", H.api_chat),
]


def main():
    ap = argparse.ArgumentParser(description="Local stand-in for the MealLog backends.")
    ap.add_argument("--port", type=int, default=8765, help="port on 127.0.0.1 (0 = pick a free one)")
    ap.add_argument("--verbose", action="store_true", help="log each request to stderr")
    a = ap.parse_args()
    Handler.verbose = a.verbose
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    print(f"LISTENING {srv.server_address[1]}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()

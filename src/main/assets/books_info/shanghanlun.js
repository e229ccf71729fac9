{"title": "伤寒论", "pages": ["1.html"]}
